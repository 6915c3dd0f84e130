/*
 * Builds four Material 3 color schemes from the palette constants, and MagicTVTheme picks one per
 * AppThemeMode and wraps content in MaterialTheme with the shared Typography. The Sci-Fi and
 * Winamp schemes start from darkColorScheme, so any role they leave unset keeps its dark default.
 */
package cysara.com.magictv.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Sets only some roles; the rest come from the darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Purple80,
    onPrimary = Color(0xFF381E72),
    secondary = PurpleGrey80,
    tertiary = Pink80,
    background = Color(0xFF141218),
    onBackground = Color(0xFFE6E0E9),
    surface = Color(0xFF1D1B20),
    onSurface = Color(0xFFE6E0E9),
    surfaceContainer = Color(0xFF2B2930),
    surfaceContainerHigh = Color(0xFF36343B)
)

private val LightColorScheme = lightColorScheme(
    primary = Purple40,
    onPrimary = Color.White,
    secondary = PurpleGrey40,
    tertiary = Pink40,
    background = Color(0xFFFEF7FF),
    onBackground = Color(0xFF1D1B20),
    surface = Color(0xFFF7F2FA),
    onSurface = Color(0xFF1D1B20),
    surfaceContainer = Color(0xFFEDE7F0),
    surfaceContainerHigh = Color(0xFFE6E0E9)
)

/**
 * Only the two custom schemes set outline, so the dark and light themes use the library's default
 * outline.
 */
private val SciFiColorScheme = darkColorScheme(
    primary = SciFiCyan,
    onPrimary = Color.Black,
    secondary = SciFiNeonPink,
    onSecondary = Color.White,
    tertiary = SciFiCyanDim,
    background = SciFiBackground,
    onBackground = SciFiOnBackground,
    surface = SciFiSurface,
    onSurface = SciFiOnBackground,
    outline = SciFiCyanDim,
    surfaceContainer = SciFiSurfaceHigh,
    surfaceContainerHigh = Color(0xFF1F3152)
)

private val RetroWinampColorScheme = darkColorScheme(
    primary = WinampGreen,
    onPrimary = Color.Black,
    secondary = WinampOrange,
    onSecondary = Color.Black,
    tertiary = WinampGreenDark,
    background = WinampChassisDark,
    onBackground = WinampText,
    surface = WinampCharcoal,
    onSurface = Color(0xFFECEFF1),
    outline = WinampGreenDark,
    surfaceContainer = WinampCharcoal,
    surfaceContainerHigh = WinampChassisLight
)

/**
 * Uses the dark scheme when no mode is passed.
 */
@Composable
fun MagicTVTheme(
    themeMode: AppThemeMode = AppThemeMode.DARK,
    content: @Composable () -> Unit
) {
    // This when covers every enum value with no else branch, so a new AppThemeMode fails to
    // compile until it gets a scheme here.
    val colorScheme: ColorScheme = when (themeMode) {
        AppThemeMode.LIGHT -> LightColorScheme
        AppThemeMode.DARK -> DarkColorScheme
        AppThemeMode.SCIFI -> SciFiColorScheme
        AppThemeMode.RETRO_WINAMP -> RetroWinampColorScheme
    }

    // Typography is the same in every mode; only the colors change.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
