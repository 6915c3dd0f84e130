/*
 * Lists the selectable app themes, each with a label for display.
 */
package cysara.com.magictv.ui.theme

enum class AppThemeMode(val displayName: String) {
    DARK("Dark"),
    LIGHT("Light"),
    SCIFI("Sci-Fi"),
    RETRO_WINAMP("Retro Winamp")
}
