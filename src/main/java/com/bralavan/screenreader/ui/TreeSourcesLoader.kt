/*
 * Supplier that lists user sound-pack sources under the given document-tree Uri. It resolves them
 * with the application context rather than the activity itself.
 */
package com.bralavan.screenreader.ui

import android.net.Uri
import com.bralavan.screenreader.service.UserPacks
import com.bralavan.screenreader.service.UserPacks.Src

class TreeSourcesLoader(
    private val activity: MainActivity,
    private val uri: Uri,
) : () -> List<Src> {

    override fun invoke(): List<Src> {
        return UserPacks.fromTree(activity.applicationContext, uri)
    }
}
