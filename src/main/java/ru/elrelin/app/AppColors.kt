/*
 * The app's Material 3 colour scheme. It is dark, so the fixed colours used by the screens (the
 * connected blue 0xFF1565D8 with white text, the muted 0xFF9AAFC1 text of the bypass screen) keep
 * their contrast against its background and surfaces.
 */
package ru.elrelin.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/** Dark blue-grey scheme with a light blue primary; MaterialTheme in themedAppContent applies it. */
internal val AppColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF8AB8FF),
    onPrimary = Color(0xFF002F66),
    primaryContainer = Color(0xFF1565D8),
    onPrimaryContainer = Color.White,
    background = Color(0xFF0D1520),
    onBackground = Color(0xFFE2E8F0),
    surface = Color(0xFF0D1520),
    onSurface = Color(0xFFE2E8F0),
    surfaceVariant = Color(0xFF1C2938),
    onSurfaceVariant = Color(0xFFB6C4D2),
    error = Color(0xFFFFB4AB),
)
