package com.privarix.app.ui.rule

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.Rule
import com.privarix.app.data.model.Variable
import com.privarix.app.edition.Edition
import com.privarix.app.util.AppActivities
import com.privarix.app.util.ContactsHelper
import com.privarix.app.util.InstalledApp
import com.privarix.app.util.PickedContact
import com.privarix.app.util.YouTubePlay

// ───────────── Add / Edit Action dialog ─────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddOrEditActionDialog(
    apps: List<InstalledApp>,
    initial: GestureAction?,
    onDismiss: () -> Unit,
    onConfirm: (ActionDraft) -> Unit,
    rules: List<Rule> = emptyList(),
    localVars: List<Variable> = emptyList(),
) {
    // Reads the ambient Context once at the top level so the launcher callbacks and the settings
    // button below share it. Those callbacks run outside composition, where LocalContext cannot be
    // read.
    val context = LocalContext.current
    // type, param and label are the fields the editors below read and write. draft carries the
    // remaining fields, such as delayMs, and is merged with these three only at Save. A null
    // initial starts a new OPEN_APP action with an empty param and label.
    var type by remember { mutableStateOf(initial?.type ?: ActionType.OPEN_APP) }
    var param by remember { mutableStateOf(initial?.param ?: "") }
    var label by remember { mutableStateOf(initial?.displayLabel ?: "") }
    var draft by remember {
        mutableStateOf(initial?.let { ActionDraft.from(it) } ?: ActionDraft(type = ActionType.OPEN_APP))
    }
    var appExpanded by remember { mutableStateOf(false) }

    var showInAppContacts by remember { mutableStateOf(false) }
    var contactList by remember { mutableStateOf<List<PickedContact>>(emptyList()) }
    var permissionHint by remember { mutableStateOf(false) }

    val contactPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val contactData = result.data?.data ?: return@rememberLauncherForActivityResult
        // A picked URI can still fail to resolve to a contact. In that case param and label are
        // left as they were and only a short toast is shown.
        val contact = ContactsHelper.resolvePickedUri(context, contactData)
        if (contact == null) {
            Toast.makeText(context, context.getString(R.string.contact_read_failed), Toast.LENGTH_SHORT).show()
        } else {
            param = contact.phoneNumber
            label = contact.displayName
        }
    }

    // CALL_PHONE 权限请求
    val callPhonePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // 应用内联系人权限请求结果
    val readContactsPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // The grant clears the settings-hint button. It then continues the same way as the
            // direct path in the CALL_CONTACT button, so a first-time grant lands in the picker
            // without a second tap.
            permissionHint = false
            launchContactPicker(context, contactPicker) {
                contactList = ContactsHelper.loadContacts(context)
                showInAppContacts = true
            }
        } else {
            // A denial shows the settings shortcut under the Pick button, because the platform may
            // stop showing the permission prompt after repeated denials.
            permissionHint = true
            Toast.makeText(context, context.getString(R.string.contacts_perm_needed), Toast.LENGTH_LONG).show()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) stringResource(R.string.add_action) else stringResource(R.string.edit_action)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // 操作类型选择
                var typeExpanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(
                    expanded = typeExpanded,
                    onExpandedChange = { typeExpanded = it },
                ) {
                    OutlinedTextField(
                        value = stringResource(type.labelRes),
                        onValueChange = {},
                        readOnly = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = typeExpanded) },
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                    )
                    ExposedDropdownMenu(
                        expanded = typeExpanded,
                        onDismissRequest = { typeExpanded = false },
                    ) {
                        // Picking a type clears param and label, because each type gives param its
                        // own format. A package name left over from OPEN_APP would be misread by
                        // APP_ACTIVITY, for example. The type is also written into draft so the
                        // delegated editors see it.
                        ActionType.values().forEach { option ->
                            DropdownMenuItem(
                                text = { Text(stringResource(option.labelRes)) },
                                onClick = {
                                    type = option
                                    draft = draft.copy(type = option)
                                    param = ""
                                    label = ""
                                    typeExpanded = false
                                },
                            )
                        }
                    }
                }
                // ── 参数编辑 UI ──
                when (type) {
                    ActionType.APP_ACTIVITY -> {
                        val activityContext = LocalContext.current
                        // Seeds the package from an existing param of the form "pkg/cls". For
                        // "com.x/com.x.Main" this gives "com.x". A param with no '/' is taken
                        // whole as the package. The seed is read only on first composition, so
                        // later param changes don't reset it.
                        var activityPkg by remember { mutableStateOf(param.substringBefore('/')) }
                        var activityExpanded by remember { mutableStateOf(false) }
                        // Keyed on activityPkg so the activity list is reloaded only when a
                        // different app is chosen. A blank package gives an empty list and skips
                        // the lookup.
                        val activities = remember(activityPkg) {
                            if (activityPkg.isBlank()) emptyList()
                            else AppActivities.list(activityContext, activityPkg)
                        }
                        // 先选应用
                        ExposedDropdownMenuBox(
                            expanded = appExpanded,
                            onExpandedChange = { appExpanded = it },
                        ) {
                            // Shows the app's label when the package is in apps, and otherwise the
                            // raw package name, so a rule naming an uninstalled app still displays
                            // something.
                            OutlinedTextField(
                                value = apps.firstOrNull { it.packageName == activityPkg }?.label ?: activityPkg,
                                onValueChange = {},
                                readOnly = true,
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = appExpanded) },
                                modifier = Modifier.menuAnchor().fillMaxWidth(),
                            )
                            ExposedDropdownMenu(
                                expanded = appExpanded,
                                onDismissRequest = { appExpanded = false },
                            ) {
                                // Choosing an app clears any earlier activity and opens the
                                // activity menu at once. param stays empty until an activity is
                                // chosen, so saving in between stores an empty param.
                                apps.forEach { app ->
                                    DropdownMenuItem(
                                        text = { Text(app.label) },
                                        onClick = {
                                            activityPkg = app.packageName
                                            param = ""
                                            label = app.label
                                            appExpanded = false
                                            activityExpanded = true
                                        },
                                    )
                                }
                            }
                        }
                        // 再选该应用的活动
                        if (activityPkg.isNotBlank()) {
                            ExposedDropdownMenuBox(
                                expanded = activityExpanded,
                                onExpandedChange = { activityExpanded = it },
                            ) {
                                // Shows only the class part of "pkg/cls". The "" default keeps the
                                // field empty while param has no '/', such as right after an app
                                // is picked.
                                OutlinedTextField(
                                    value = param.substringAfter('/', ""),
                                    onValueChange = {},
                                    readOnly = true,
                                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = activityExpanded) },
                                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                                )
                                ExposedDropdownMenu(
                                    expanded = activityExpanded,
                                    onDismissRequest = { activityExpanded = false },
                                ) {
                                    activities.forEach { act ->
                                        DropdownMenuItem(
                                            text = { Text(act.cls) },
                                            onClick = {
                                                param = "$activityPkg/${act.cls}"
                                                label = apps.firstOrNull { it.packageName == activityPkg }?.label ?: act.cls
                                                activityExpanded = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        // Matches on the "/cls" suffix to find the chosen activity. When it is not
                        // exported, a hint is shown; the choice is still allowed.
                        val selectedAct = activities.firstOrNull { param.endsWith("/" + it.cls) }
                        if (selectedAct != null && !selectedAct.exported) {
                            Text(
                                stringResource(R.string.act_not_exported_hint),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    ActionType.OPEN_APP -> {
                        ExposedDropdownMenuBox(
                            expanded = appExpanded,
                            onExpandedChange = { appExpanded = it },
                        ) {
                            // OPEN_APP stores the package name in param and shows the app label
                            // here. A new action therefore shows an empty field until an app is
                            // picked.
                            OutlinedTextField(
                                value = label,
                                onValueChange = {},
                                readOnly = true,
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = appExpanded) },
                                modifier = Modifier.menuAnchor().fillMaxWidth(),
                            )
                            ExposedDropdownMenu(
                                expanded = appExpanded,
                                onDismissRequest = { appExpanded = false },
                            ) {
                                apps.forEach { app ->
                                    DropdownMenuItem(
                                        text = { Text(app.label) },
                                        onClick = {
                                            param = app.packageName
                                            label = app.label
                                            appExpanded = false
                                        },
                                    )
                                }
                            }
                        }
                    }

                    ActionType.CALL_CONTACT -> {
                        Text(
                            stringResource(R.string.call_contact_hint),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // 选中的联系人标签
                        if (label.isNotBlank() && param.isNotBlank()) {
                            Text("$label — $param", style = MaterialTheme.typography.bodyMedium)
                        }
                        // CALL_CONTACT asks for CALL_PHONE without waiting for the answer and
                        // without gating the picker on it. The contact can be chosen either way.
                        Button(
                            onClick = {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                                    != PackageManager.PERMISSION_GRANTED
                                ) {
                                    callPhonePermission.launch(Manifest.permission.CALL_PHONE)
                                }
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                                    == PackageManager.PERMISSION_GRANTED
                                ) {
                                    // READ_CONTACTS is already granted here, so the picker opens
                                    // directly. Otherwise the permission result callback opens it
                                    // once access is granted.
                                    launchContactPicker(context, contactPicker) {
                                        contactList = ContactsHelper.loadContacts(context)
                                        showInAppContacts = true
                                    }
                                } else {
                                    readContactsPermission.launch(Manifest.permission.READ_CONTACTS)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.pick_contact)) }
                        // 权限被拒后提供跳转到应用设置的入口
                        if (permissionHint) {
                            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a Context
                            // that may not be an Activity.
                            TextButton(onClick = {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", context.packageName, null),
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }) { Text(stringResource(R.string.open_settings)) }
                        }
                    }

                    ActionType.DIAL_NUMBER -> {
                        // For DIAL_NUMBER and SHOW_TOAST, param and label hold the same text, so
                        // the label always matches the typed value.
                        OutlinedTextField(
                            value = param,
                            onValueChange = {
                                param = it
                                label = it
                            },
                            label = { Text(stringResource(R.string.phone_number_hint)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    ActionType.SHOW_TOAST -> {
                        OutlinedTextField(
                            value = param,
                            onValueChange = {
                                param = it
                                label = it
                            },
                            label = { Text(stringResource(R.string.toast_text)) },
                            singleLine = false, modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    ActionType.YT_PLAY -> {
                        // YT_PLAY packs two fields into one param. Each edit rebuilds param from
                        // an empty string, putting in the query and then the video action. Only
                        // the query becomes the label.
                        val (query, videoAction) = YouTubePlay.splitParam(param)
                        OutlinedTextField(
                            value = query,
                            onValueChange = {
                                val p = YouTubePlay.putQuery("", it)
                                val p2 = YouTubePlay.putVideoAction(p, videoAction)
                                param = p2
                                label = it
                            },
                            label = { Text(stringResource(R.string.yt_query_hint)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Editing the video action keeps the current query and leaves the label
                        // unchanged.
                        OutlinedTextField(
                            value = videoAction,
                            onValueChange = {
                                val p = YouTubePlay.putQuery("", query)
                                val p2 = YouTubePlay.putVideoAction(p, it)
                                param = p2
                            },
                            label = { Text(stringResource(R.string.yt_video_action)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            stringResource(R.string.yt_field_note),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    ActionType.UI_INTERACTION -> {
                        // The editor is given the draft with the live param. Its result replaces
                        // draft and param together so both stay in step.
                        UiInteractionEditor(
                            draft.copy(param = param),
                            { d ->
                                draft = d
                                param = d.param
                            },
                            localVars,
                        )
                    }

                    else -> {
                        // 其余类型先交给 ActionFields3；未处理时按是否需要 Shizuku 显示系统控制编辑或类型说明
                        val handled = ActionFields3(
                            draft.copy(type = type, param = param, label = label),
                            apps,
                            rules,
                            localVars,
                        ) { d ->
                            draft = d
                            param = d.param
                            label = d.label
                        }
                        if (!handled) {
                            // Types that need Shizuku and that ActionFields3 did not handle get
                            // the Shizuku note and the system-action editor. Any other type has no
                            // parameters and only shows its name.
                            if (type.needsShizuku) {
                                Text(
                                    stringResource(R.string.needs_shizuku_note),
                                    color = MaterialTheme.colorScheme.tertiary,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Edition.SystemActionEditor(
                                    draft.copy(type = type, param = param, label = label),
                                ) { d ->
                                    draft = d
                                    param = d.param
                                    label = d.label
                                }
                            } else {
                                Text(
                                    stringResource(type.labelRes),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
                // 本操作需要 Shizuku
                if (type.needsShizuku && type >= ActionType.SYS_LOCK) {
                    Hint(stringResource(R.string.needs_shizuku_note))
                }
                // 标记操作没有延迟编辑，其它类型都显示
                if (!type.isMarker()) {
                    // Marker types carry no delay, so the delay editor appears for every other
                    // type.
                    Divider(modifier = Modifier.padding(vertical = 4.dp))
                    DelayEditor(draft.delayMs, { draft = draft.copy(delayMs = it) })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(
                    draft.copy(
                        type = type,
                        param = param,
                        label = label,
                    )
                )
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )

    // ───── 应用内联系人选择器 ─────
    if (showInAppContacts) {
        // The in-app contact list opens on top of the action dialog. A tap sets param to the
        // number and label to the name, then closes the list. Dismissing it keeps the earlier
        // choice.
        AlertDialog(
            onDismissRequest = { showInAppContacts = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showInAppContacts = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.pick_contact)) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // An empty list, for example when there are no contacts, shows a message and
                    // never an empty, untappable dialog.
                    if (contactList.isEmpty()) {
                        Text(stringResource(R.string.no_contacts))
                    } else {
                        for (contact in contactList) {
                            TextButton(
                                onClick = {
                                    param = contact.phoneNumber
                                    label = contact.displayName
                                    showInAppContacts = false
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("${contact.displayName} — ${contact.phoneNumber}") }
                        }
                    }
                }
            },
        )
    }
}
