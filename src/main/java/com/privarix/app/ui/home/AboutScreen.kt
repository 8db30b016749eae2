package com.privarix.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.privarix.app.R

/**
 * About: the app, its version and package, and the licences; the eSpeak NG licence text is read
 * from the assets when its button is pressed, and hidden by the next press.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val full = remember { mutableStateOf<String?>(null) }
    val version = remember {
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName } catch (e: Exception) { null } ?: ""
    }
    Scaffold(topBar = ComposableSingletonsSectionsHome.aboutTopBar) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text(stringResource(R.string.app_name), Modifier.semantics(properties = AboutTitleHeading), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.about_version) + " " + version)
            Text(stringResource(R.string.about_package) + " " + ctx.packageName)
            Text(stringResource(R.string.about_body), Modifier.padding(top = 8.dp))
            Text(
                stringResource(R.string.about_licenses_title),
                Modifier.padding(top = 16.dp).semantics(properties = AboutLicensesHeading),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(stringResource(R.string.about_licenses_body))
            val label = AboutScreenLicenseButton(stringResource(R.string.about_licenses_show))
            TextButton(onClick = AboutScreenLicense(ctx, full), modifier = Modifier.testTag("about_license")) { label(this) }
            AboutLicenseText.get(full)?.let {
                Text(it, Modifier.testTag("about_license_text"), style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = onBack, content = ComposableSingletonsSectionsHome.backHomeLabel)
        }
    }
}

/** Reads and writes the shown licence text (null while hidden). */
internal object AboutLicenseText {
    fun get(fullDelegate: MutableState<String?>): String? = fullDelegate.value

    fun set(fullDelegate: MutableState<String?>, text: String?) {
        fullDelegate.value = text
    }
}
