/*
 * Wraps the exported rule JSON inside a settings backup text and writes it to the Uri as UTF-8
 * bytes.
 */
package com.privarix.app.ui.tools

import android.net.Uri
import com.privarix.app.PrivaRixApp
import com.privarix.app.engine.RuleIO
import com.privarix.app.util.SettingsBackup
import java.io.IOException

suspend fun importExportSetExporterWriteJob(
 app: PrivaRixApp,
 u: Uri,
) {
 val rulesJson = RuleIO.exportJson(app)
        val packedText = SettingsBackup.exportJson(app, rulesJson)
        // "wt" truncates whatever the target already holds
        (app.contentResolver.openOutputStream(u, "wt") ?: throw IOException("open"))
            .use { os -> os.write(packedText.toByteArray(Charsets.UTF_8)) }
}
