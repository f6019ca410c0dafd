/*
 * Defines the app's Material 3 theme as two fixed color schemes and one composable that chooses
 * between them. Light mixes Brand colors with literal tints, while Dark uses literal colors apart
 * from Brand.greenLight for primary. IxviRiaTheme picks Dark or Light from its darkTheme flag and
 * passes that scheme to MaterialTheme, which wraps all the given content.
 */
package com.ixviria.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Follows the system light/dark theme. The palette is explicit (non-dynamic), so it stays the
// same on every device.
private val Light = lightColorScheme(
    primary = Brand.green, onPrimary = Color.White,
    primaryContainer = Brand.soft, onPrimaryContainer = Brand.greenDark,
    secondary = Brand.greenDark,
    tertiary = Color(0xFFB7791F),
    tertiaryContainer = Color(0xFFFFF1CC), onTertiaryContainer = Color(0xFF5C3D00),
    background = Brand.background, onBackground = Brand.ink,
    surface = Brand.background, onSurface = Brand.ink,
    surfaceVariant = Color(0xFFE6EFEA), onSurfaceVariant = Brand.muted,
    error = Brand.bad,
    errorContainer = Color(0xFFFDECEC), onErrorContainer = Color(0xFF8E1B1B),
    outline = Color(0xFFB9C8C0),
    outlineVariant = Color(0xFFDCEAE2),
    // Surface containers carry a slight green tint.
    surfaceContainer = Color(0xFFEFF5F1),
    surfaceContainerLow = Color(0xFFF8FBF9),
    surfaceContainerHigh = Color(0xFFE8F0EB),
    surfaceContainerLowest = Color.White,
)

/**
 * Dark overrides the same 23 roles as Light. Any role that neither scheme sets, such as
 * onSecondary or surfaceContainerHighest, keeps the Material default for that scheme.
 */
private val Dark = darkColorScheme(
    primary = Brand.greenLight, onPrimary = Color(0xFF00382A),
    primaryContainer = Color(0xFF0E4D39), onPrimaryContainer = Color(0xFFB4F0D8),
    secondary = Color(0xFF8FD9BC),
    tertiary = Color(0xFFF2C46B),
    tertiaryContainer = Color(0xFF4A3500), onTertiaryContainer = Color(0xFFFFE3A3),
    background = Color(0xFF0E1512), onBackground = Color(0xFFE2ECE6),
    surface = Color(0xFF0E1512), onSurface = Color(0xFFE2ECE6),
    surfaceVariant = Color(0xFF26332D), onSurfaceVariant = Color(0xFF9FB2A8),
    error = Color(0xFFF2726F),
    errorContainer = Color(0xFF4A1515), onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF52645B),
    outlineVariant = Color(0xFF2E3D36),
    surfaceContainerLowest = Color(0xFF09100D),
    surfaceContainerLow = Color(0xFF141D19),
    surfaceContainer = Color(0xFF18221D),
    surfaceContainerHigh = Color(0xFF1F2A25),
)

/**
 * darkTheme defaults to the system setting, but a caller can pass it explicitly to force either
 * scheme whatever the system setting is.
 */
@Composable
fun IxviRiaTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Only colorScheme is customized here; typography and shapes stay at MaterialTheme's defaults.
    MaterialTheme(colorScheme = if (darkTheme) Dark else Light, content = content)
}
