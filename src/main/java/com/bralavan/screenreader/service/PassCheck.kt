package com.bralavan.screenreader.service

internal class PassCheck(val pkg: String, private val service: ReaderService) : (Boolean?) -> Unit {
    override fun invoke(changed: Boolean?) {
            // A null or false result, a pass that is off, or a pass for another package leaves it
            // running.
            if (changed != true || !service.pass.on
                || service.pass.pkg != pkg) return;
            /*only a confirmed change for the same package ends the pass*/
            service.passRemember(pkg, true);
            // The package is remembered before the pass ends.
            service.passEnd("picture changed");
        }
}
