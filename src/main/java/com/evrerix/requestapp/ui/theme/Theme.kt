/*
 * Maps a theme name to one of three dark Material 3 color schemes, then applies it to the content
 * and paints the system status and navigation bars with that scheme's background. All three
 * schemes share the same white and grey text colors. Neon and OLED also share every accent and
 * differ only in their background and surface colors, while amber swaps in its own accents too.
 */
package com.evrerix.requestapp.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Surfaces here are translucent, so content drawn behind them shows through.
 */
private val NeonCyberpunkColorScheme = darkColorScheme(
    primary = CyanPrimary,
    onPrimary = CyanOnPrimary,
    primaryContainer = CyanContainer,
    onPrimaryContainer = CyanOnContainer,
    secondary = NeonPurple,
    secondaryContainer = NeonPurpleContainer,
    onSecondaryContainer = NeonOnPurpleContainer,
    tertiary = CyanPrimary,
    background = DarkBackground,
    onBackground = GlassOnSurface,
    surface = DarkSurface,
    onSurface = GlassOnSurface,
    onSurfaceVariant = GlassOnSurfaceVariant,
    surfaceContainer = DarkSurface,
    surfaceContainerHigh = DarkSurfaceVariant,
    surfaceContainerLow = DarkSurface
)

private val PlexAmberColorScheme = darkColorScheme(
    primary = PlexAmberPrimary,
    onPrimary = PlexAmberOnPrimary,
    primaryContainer = PlexAmberContainer,
    onPrimaryContainer = PlexAmberOnContainer,
    secondary = PlexAmberOnContainer,
    secondaryContainer = PlexAmberContainer,
    onSecondaryContainer = PlexAmberOnContainer,
    tertiary = PlexAmberPrimary,
    background = PlexBackground,
    onBackground = GlassOnSurface,
    surface = PlexSurface,
    onSurface = GlassOnSurface,
    onSurfaceVariant = GlassOnSurfaceVariant,
    surfaceContainer = PlexSurface,
    surfaceContainerHigh = PlexSurfaceVariant,
    surfaceContainerLow = PlexSurface
)

/**
 * Same cyan and purple accents as the neon scheme, on opaque near-black surfaces over a pure black
 * background.
 */
private val DeepOledColorScheme = darkColorScheme(
    primary = CyanPrimary,
    onPrimary = CyanOnPrimary,
    primaryContainer = CyanContainer,
    onPrimaryContainer = CyanOnContainer,
    secondary = NeonPurple,
    secondaryContainer = NeonPurpleContainer,
    onSecondaryContainer = NeonOnPurpleContainer,
    tertiary = CyanPrimary,
    background = OledBackground,
    onBackground = GlassOnSurface,
    surface = OledSurface,
    onSurface = GlassOnSurface,
    onSurfaceVariant = GlassOnSurfaceVariant,
    surfaceContainer = OledSurface,
    surfaceContainerHigh = OledSurfaceVariant,
    surfaceContainerLow = OledSurface
)

@Composable
fun RequestAppTheme(
    appTheme: String = "neon",
    content: @Composable () -> Unit
) {
    // Lowercasing and trimming let " OLED" or "Amber" match; any other name falls back to the neon
    // scheme.
    val colorScheme = when (appTheme.lowercase().trim()) {
        "amber" -> PlexAmberColorScheme
        "oled" -> DeepOledColorScheme
        else -> NeonCyberpunkColorScheme
    }

    val view = LocalView.current
    // Window changes run only outside the layout preview.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful recomposition, so the bar colors follow a theme
        // switch.
        SideEffect {
            // Requires the view's context to be the Activity itself; otherwise this cast throws.
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            window.navigationBarColor = colorScheme.background.toArgb()
            // Forced false because every scheme is dark, so status bar icons stay light.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
