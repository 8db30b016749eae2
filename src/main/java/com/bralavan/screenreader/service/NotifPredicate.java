/*
 * Bridges a Kotlin Function1 to a java.util.function.Predicate; the unboxing cast throws if the
 * function returns null or a non-Boolean.
 */
package com.bralavan.screenreader.service;

public final class NotifPredicate implements java.util.function.Predicate {
    public final kotlin.jvm.functions.Function1 predicate;

    public NotifPredicate(kotlin.jvm.functions.Function1 predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean test(Object sbn) {
        return (Boolean) predicate.invoke(sbn);
    }
}
