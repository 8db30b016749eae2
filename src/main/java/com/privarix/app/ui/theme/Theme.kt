/*
 * Wraps content in MaterialTheme with either a blue and orange light scheme or a lighter-toned
 * dark scheme, following the system night mode unless darkTheme is passed.
 */
package com.privarix.app.ui.theme

import android.content.res.Configuration

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration

private val Blue = Color(0xFF1565C0)
private val Orange = Color(0xFFFF6F00)
private val BlueDark = Color(0xFF0D47A1)

private val LightColors = lightColorScheme(
    primary = Blue,
    onPrimary = Color.White,
    secondary = Orange,
    tertiary = BlueDark
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color.Black,
    secondary = Color(0xFFFFB74D),
    tertiary = Color(0xFF64B5F6)
)

/**
 * darkTheme defaults to true only when the configuration's uiMode, masked with UI_MODE_NIGHT_MASK,
 * equals UI_MODE_NIGHT_YES, so an undefined night mode falls back to the light scheme.
 */
@Composable
fun PrivaRixTheme(
    darkTheme: Boolean = (LocalConfiguration.current.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
