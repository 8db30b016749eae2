/*
 * Compose screens for entering and clearing provider API keys, all stored through
 * LightningSettings. ProviderKeysSection shows one card per provider and lets at most one
 * KeyEditor be open. KeyEditor saves or clears the provider's shared key and, when the provider
 * has more than one feature, can show an OverrideRow for each feature's own key. Reads from
 * LightningSettings are cached with remember, so every change calls back up to bump a tick counter
 * that is part of those remember keys and forces a fresh read. KeyStatusLine takes the same kind
 * of tick, and featureList and featureName build the localized feature labels.
 */
package com.privarix.app.lightning

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.ui.rule.Hint
import com.privarix.app.ui.rule.SectionTitle

/**
 * Key editor for one provider: the shared key field with save and
 * clear buttons, plus per-feature overrides behind a switch.
 */
@Composable
private fun KeyEditor(
    s: LightningSettings,
    p: KeyShare.Provider,
    has: Boolean,
    onMsg: (String) -> Unit,
    changed: () -> Unit
) {
    val ctx = LocalContext.current
    // Keyed on p, so opening another provider's editor starts with an empty field; the stored key
    // is never loaded into the field.
    var k by remember(p) { mutableStateOf("") }
    KeyField(
        label = stringResource(R.string.lt_key_field, p.brand),
        hasOwn = has,
        value = k,
        shapeOk = { LightningSettings.keyShapeOk(it, p) },
        onChange = { k = it }
    )
    // After saving, the field is emptied and changed() runs, so the parent bumps its tick,
    // re-reads hasShared, and passes has = true back in, which shows the clear button.
    Button(
        onClick = {
            if (k.isNotBlank()) s.setShared(p, k)
            k = ""
            changed()
            onMsg(ctx.getString(R.string.lt_key_saved_for, p.brand))
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = k.isNotBlank() && LightningSettings.keyShapeOk(k, p)
    ) { Text(stringResource(R.string.lt_key_save)) }
    // has comes from the parent's tick-keyed hasShared read, so this button appears or disappears
    // only after changed() has run.
    if (has) {
        TextButton(
            onClick = {
                s.clearShared(p)
                changed()
                onMsg(ctx.getString(R.string.lt_key_cleared_for, p.brand))
            }
        ) { Text(stringResource(R.string.lt_key_clear_shared, p.brand)) }
    }
    // A provider with a single feature gets no override switch, because its shared key already
    // covers that one feature.
    if (p.features.size > 1) {
        // The switch starts on when any feature already has an override, so existing overrides are
        // visible. Because this is keyed only on p, clearing every override does not turn the
        // switch off.
        var adv by remember(p) {
            mutableStateOf(p.features.any { s.hasOverride(p, it) })
        }
        // The whole row handles the toggle with Role.Switch. The Switch gets a null
        // onCheckedChange, so a tap changes adv only once and the row is announced as a single
        // switch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = adv, role = Role.Switch, onValueChange = { adv = it }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.lt_key_advanced, p.brand), modifier = Modifier.weight(1f))
            Switch(checked = adv, onCheckedChange = null)
        }
        if (adv) {
            p.features.forEach { f ->
                OverrideRow(s, p, f, onMsg, changed)
            }
        }
    }
}

/**
 * Inline key status line; the tick param forces the key state to be
 * read again after a save.
 */
@Composable
fun KeyStatusLine(
    s: LightningSettings,
    p: KeyShare.Provider,
    f: KeyShare.Feature,
    tick: Int = 0
) {
    // The tick key makes these reads run again after a save or clear. With a constant tick they
    // would keep their first values, because the settings reads are not observable Compose state.
    val own = remember(p, f, tick) { s.hasOverride(p, f) }
    val shared = remember(p, f, tick) { s.hasShared(p) }
    // An own override wins over the shared key: when both are set, the line reports the own key.
    val line = when {
        own -> stringResource(R.string.lt_key_uses_own)
        shared -> stringResource(
            R.string.lt_key_uses_shared,
            p.brand, featureList(p)
        )
        else -> stringResource(
            R.string.lt_key_missing,
            p.brand, featureList(p)
        )
    }
    Hint(line)
}

/**
 * Own key for one feature of a provider, used instead of the shared key.
 */
@Composable
private fun OverrideRow(
    s: LightningSettings,
    p: KeyShare.Provider,
    f: KeyShare.Feature,
    onMsg: (String) -> Unit,
    changed: () -> Unit
) {
    val ctx = LocalContext.current
    val name = featureName(f)
    var v by remember(p, f) { mutableStateOf("") }
    // own starts from the stored state and is then flipped locally on save and clear, not read
    // again from settings.
    var own by remember(p, f) { mutableStateOf(s.hasOverride(p, f)) }
    Text(
        stringResource(
            R.string.lt_key_override_state,
            name,
            stringResource(
                if (own) R.string.lt_key_override_on
                else R.string.lt_key_override_off
            )
        )
    )
    KeyField(
        label = stringResource(R.string.lt_key_override, name),
        hasOwn = own,
        value = v,
        onChange = { v = it }
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The enabled check keeps blank or badly shaped input from reaching setOverride.
        OutlinedButton(
            onClick = {
                s.setOverride(p, f, v)
                v = ""
                own = true
                changed()
                onMsg(ctx.getString(R.string.lt_key_override_saved, name))
            },
            // Override fields check the key shape too.
            enabled = v.isNotBlank() && LightningSettings.keyShapeOk(v, p)
        ) { Text(stringResource(R.string.lt_key_override_save, name)) }
    }
    if (own) {
        TextButton(
            onClick = {
                s.clearOverride(p, f)
                own = false
                changed()
                onMsg(ctx.getString(R.string.lt_key_override_cleared, name))
            }
        ) { Text(stringResource(R.string.lt_key_override_clear, name)) }
    }
}

/**
 * Lists every provider with its key state; at most one key editor
 * is open at a time.
 */
@Composable
fun ProviderKeysSection(
    s: LightningSettings,
    onMsg: (String) -> Unit,
    onChanged: () -> Unit = {}
) {
    SectionTitle(stringResource(R.string.lt_keys_list_title))
    Hint(stringResource(R.string.lt_keys_list_hint))

    // The provider whose editor is open, or null.
    var open by remember { mutableStateOf<KeyShare.Provider?>(null) }
    // Every editor change increments tick, which invalidates the remembered hasShared value for
    // each provider card.
    var tick by remember { mutableIntStateOf(0) }
    KeyShare.Provider.entries.forEach { p ->
        val has = remember(p, tick) { s.hasShared(p) }
        val state = stringResource(if (has) R.string.lt_key_saved_state else R.string.lt_key_none_state)
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    stringResource(R.string.lt_key_row, p.brand, state, featureList(p)),
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleSmall
                )
                // Pressing the open provider's button closes its editor, and pressing another
                // provider's button moves the editor there, so at most one editor is shown.
                OutlinedButton(
                    onClick = { open = if (open == p) null else p },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        stringResource(
                            if (open == p) R.string.lt_key_close_edit
                            else R.string.lt_key_edit,
                            p.brand
                        )
                    )
                }
                if (open == p) {
                    // changed bumps tick first, so this card's has is refreshed, and then notifies
                    // the caller through onChanged.
                    KeyEditor(
                        s = s,
                        p = p,
                        has = has,
                        onMsg = onMsg,
                        changed = {
                            tick++
                            onChanged()
                        }
                    )
                }
            }
        }
    }
}

/**
 * Names of the provider's features, joined with the localized separator.
 */
@Composable
fun featureList(p: KeyShare.Provider): String {
    val sep = stringResource(R.string.lt_feat_sep)
    // Two features give the first name, the separator, then the second name; a single feature
    // gives just its name with no separator.
    return p.features.map { featureName(it) }.joinToString(sep)
}

/**
 * Maps each feature to its localized name. The when must cover every Feature value, so adding a
 * feature needs a new branch here.
 */
@Composable
fun featureName(f: KeyShare.Feature): String = stringResource(
    when (f) {
        KeyShare.Feature.CHAT -> R.string.lt_feat_chat
        KeyShare.Feature.ASSISTANT -> R.string.lt_feat_assistant
        KeyShare.Feature.TTS -> R.string.lt_feat_tts
        KeyShare.Feature.STT -> R.string.lt_feat_stt
    }
)
