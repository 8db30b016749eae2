package com.privarix.app.ui.rule

import K.Text
import N.Composer
import N.ComposerImpl
import V.ComposableLambdaImpl
import com.privarix.app.AppResources
import m2.stringResource
import y.BoxScope

/**
 * Holds shared labels for the permission and recording buttons so each composition reuses one
 * instance.
 */
object `ComposableSingletons$Permissions3Kt` {

    internal val lambda_1: Function3<*, *, *, *> = ComposableLambdaImpl(81310630, { _: BoxScope, composer: Composer, changed: Int ->
        // Nothing changed and the composer may skip: jump over this group
        if ((changed and 0x51) == 16 && (composer as ComposerImpl).skipping) {
            composer.skipToGroupEnd()
        } else {
            // The final mask 131070 has every default bit set, so only the text is given and all
            // other parameters keep their defaults.
            Text(stringResource(composer, AppResources.string.perm_open_settings), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false,
                0, 0, null, null, composer, 0, 0, 131070)
        }
    }, false)

    /**
     * Same skip rule as above; only the string resource differs between these four lambdas.
     */
    internal val lambda_2: Function3<*, *, *, *> = ComposableLambdaImpl(741794623, { _: BoxScope, composer: Composer, changed: Int ->
        // Nothing changed and the composer may skip: jump over this group
        if ((changed and 0x51) == 16 && (composer as ComposerImpl).skipping) {
            composer.skipToGroupEnd()
        } else {
            Text(stringResource(composer, AppResources.string.perm_grant), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 0, 0, 131070)
        }
    }, false)

    internal val lambda_3: Function3<*, *, *, *> = ComposableLambdaImpl(-1814930452, { _: BoxScope, composer: Composer, changed: Int ->
        // Nothing changed and the composer may skip: jump over this group
        if ((changed and 0x51) == 16 && (composer as ComposerImpl).skipping) {
            composer.skipToGroupEnd()
        } else {
            // Each key must stay unique within this object, or two labels could be mistaken for
            // the same group.
            Text(stringResource(composer, AppResources.string.rec_start), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 0, 0, 131070)
        }
    }, false)

    internal val lambda_4: Function3<*, *, *, *> = ComposableLambdaImpl(-1583181283, { _: BoxScope, composer: Composer, changed: Int ->
        // Nothing changed and the composer may skip: jump over this group
        if ((changed and 0x51) == 16 && (composer as ComposerImpl).skipping) {
            composer.skipToGroupEnd()
        } else {
            Text(stringResource(composer, AppResources.string.rec_cancel), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 0, 0, 131070)
        }
    }, false)
}
