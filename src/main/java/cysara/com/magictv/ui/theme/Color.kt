/*
 * Defines the ARGB color constants used to build the Material color schemes.
 */
package cysara.com.magictv.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The 80-tone colors feed the dark scheme and the 40-tone ones feed the light scheme.
 */
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

// Sci-Fi palette
val SciFiCyan = Color(0xFF00F5FF)
/**
 * The dimmer cyan serves as both tertiary and outline in the Sci-Fi scheme.
 */
val SciFiCyanDim = Color(0xFF00ADB5)
val SciFiNeonPink = Color(0xFFFF007F)
val SciFiBackground = Color(0xFF070B19)
val SciFiSurface = Color(0xFF0D1527)
val SciFiSurfaceHigh = Color(0xFF16233B)
val SciFiOnBackground = Color(0xFFE0F7FA)

// Retro Winamp palette
val WinampGreen = Color(0xFF00E676)
/**
 * The darker green serves as both tertiary and outline in the Winamp scheme.
 */
val WinampGreenDark = Color(0xFF00A854)
val WinampOrange = Color(0xFFFF9100)
val WinampCharcoal = Color(0xFF1E2124)
val WinampChassisDark = Color(0xFF121416)
val WinampChassisLight = Color(0xFF2E3338)
val WinampText = Color(0xFF00FF66)
