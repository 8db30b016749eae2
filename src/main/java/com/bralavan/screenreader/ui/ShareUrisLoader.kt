/*
 * Deferred supplier: nothing is read until invoked, when UserPacks.fromUris receives the
 * application context and the URI list as given.
 */
package com.bralavan.screenreader.ui

import android.net.Uri
import com.bralavan.screenreader.service.UserPacks

/** Resolves the shared URIs to pack sources. */
internal class ShareUrisLoader(
    private val activity: MainActivity,
    private val uris: ArrayList<Uri>,
) : Function0<List<UserPacks.Src>> {

    override fun invoke(): List<UserPacks.Src> =
        UserPacks.fromUris(activity.applicationContext, uris)
}
