/*
 * Runs the app's single activity. It first lets the edition hook in, then asks for any of the
 * edition's extra runtime permissions that are not yet granted. After that it shows a Compose
 * NavHost inside the app theme, and each screen gets lambdas to move forward by route or pop back,
 * while the template and AI screens open the rule editor through Routes.editRule.
 */
package com.privarix.app

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.privarix.app.edition.Edition
import com.privarix.app.ui.Routes
import com.privarix.app.ui.home.AboutScreen
import com.privarix.app.ui.home.HomeScreen
import com.privarix.app.ui.home.RulesScreen
import com.privarix.app.ui.rule.EditRuleScreen
import com.privarix.app.ui.settings.SettingsScreen
import com.privarix.app.ui.theme.PrivaRixTheme
import com.privarix.app.ui.tools.ImportExportScreen
import com.privarix.app.ui.tools.TemplatesScreen
import com.privarix.app.ui.tools.VariablesScreen

/**
 * The launcher: one NavHost for every route of Routes, starting at home.
 */
class MainActivity : ComponentActivity() {

    /**
     * This is registered as a field so that it exists before the activity starts, and the grant
     * results it returns are ignored.
     */
    private val askPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Edition.onActivityCreate(this)
        // Only the permissions not held yet are asked for.
        val missing = Edition.extraRuntimePermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // Because results are ignored, a denied permission is not asked for again until the next
        // onCreate.
        if (missing.isNotEmpty()) askPermissions.launch(missing.toTypedArray())
        setContent {
            PrivaRixTheme {
                // rememberNavController keeps the same controller across recompositions, so go and
                // back always act on one back stack.
                val nav = rememberNavController()
                val go: (String) -> Unit = { nav.navigate(it) }
                val back: () -> Unit = { nav.popBackStack() }
                // Opens the editor for an existing rule id by building its route with
                // Routes.editRule.
                val openRule: (Long) -> Unit = { go(Routes.editRule(it)) }
                NavHost(navController = nav, startDestination = Routes.HOME) {
                    composable(Routes.HOME) { HomeScreen(sections = Edition.SECTIONS_HOME, go = go) }
                    composable(Routes.RULES) { RulesScreen(go = go, onBack = back) }
                    // -1 (the default) opens a new rule.
                    composable(
                        Routes.EDIT_RULE,
                        arguments = listOf(navArgument("ruleId") { type = NavType.LongType; defaultValue = -1L })
                    ) { EditRuleScreen(it.arguments?.getLong("ruleId")?.takeIf { id -> id != -1L }, onDone = back) }
                    composable(Routes.TEMPLATES) { TemplatesScreen(onBack = back, onOpenRule = openRule) }
                    composable(Routes.VARIABLES) { VariablesScreen(onBack = back) }
                    composable(Routes.AI) { Edition.AiAssistantScreen(onBack = back, onOpenRule = openRule) }
                    composable(Routes.IMPORT_EXPORT) { ImportExportScreen(onBack = back) }
                    composable(Routes.SETTINGS) { SettingsScreen(onBack = back) }
                    composable(Routes.ABOUT) { AboutScreen(onBack = back) }
                }
            }
        }
    }
}
