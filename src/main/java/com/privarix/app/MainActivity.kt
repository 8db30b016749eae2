package com.privarix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.privarix.app.ui.Routes
import com.privarix.app.ui.home.AboutScreen
import com.privarix.app.ui.home.HomeScreen
import com.privarix.app.ui.home.RulesScreen
import com.privarix.app.ui.theme.PrivaRixTheme

/**
 * The launcher: one NavHost for every route of Routes, starting at home.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TODO Edition.onActivityCreate(this) and asking for Edition.extraRuntimePermissions:
        // edition/Edition.2.kt is not in the build yet (issues 5, 7-9).
        setContent {
            PrivaRixTheme {
                val nav = rememberNavController()
                // A route whose screen is not in the build yet (see the TODOs below) is not in the
                // graph: navigating to it does nothing instead of ending the app.
                val go: (String) -> Unit = { try { nav.navigate(it) } catch (_: IllegalArgumentException) {} }
                val back: () -> Unit = { nav.popBackStack() }
                NavHost(navController = nav, startDestination = Routes.HOME) {
                    // TODO Edition.SECTIONS_HOME once edition/Edition.2.kt is in the build (it is true there).
                    composable(Routes.HOME) { HomeScreen(sections = true, go = go) }
                    composable(Routes.RULES) { RulesScreen(go = go, onBack = { back() }) }
                    composable(
                        Routes.EDIT_RULE,
                        arguments = listOf(navArgument("ruleId") { type = NavType.LongType; defaultValue = -1L }),
                    ) { entry ->
                        // -1 opens a new rule, passed on as null.
                        @Suppress("UNUSED_VARIABLE")
                        val ruleId = entry.arguments?.getLong("ruleId")?.takeIf { it != -1L }
                        // TODO rule editor: issue 4 (EditRuleScreen(ruleId, onDone = back)).
                    }
                    // TODO templates, variables, import_export: issue 7 (ui/tools/ToolsScreens.kt).
                    // TODO ai: issue 7 (ai/AiScreen.kt, AiAssistantScreen).
                    // TODO settings: issue 7 (ui/settings/SettingsScreen.kt).
                    composable(Routes.ABOUT) { AboutScreen(onBack = { back() }) }
                }
            }
        }
    }
}
