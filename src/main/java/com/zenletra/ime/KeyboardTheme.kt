package com.zenletra.ime

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The key style ids a theme may store, in the order the settings offer them. */
object ThemeAppearanceStyle {
    val KEY_STYLES: List<String> = listOf("raised", "flat", "outline", "pill", "glass")
}

/**
 * The keyboard's Material colours for one palette (warm, ocean, violet, mint, sunset); an unknown
 * palette gets warm.
 */
fun keyboardColorScheme(palette: String, dark: Boolean): ColorScheme {
    val (accent, tint) = when (palette) {
        "ocean" -> Color(0xFF1F6FD1) to Color(0xFFDCE9FA)
        "violet" -> Color(0xFF7A4FC9) to Color(0xFFEADFFA)
        "mint" -> Color(0xFF1F8A6A) to Color(0xFFD8F1E8)
        "sunset" -> Color(0xFFD2602A) to Color(0xFFFBE3D6)
        else -> Color(0xFFB5652B) to Color(0xFFF6E6D6)
    }
    return if (dark) {
        darkColorScheme(
            primary = tint,
            onPrimary = accent,
            primaryContainer = accent,
            onPrimaryContainer = Color.White,
            surface = Color(0xFF1D1E22),
            onSurface = Color(0xFFE8E8EC),
            surfaceVariant = Color(0xFF2C2E34),
            onSurfaceVariant = Color(0xFFC4C6CF),
            background = Color(0xFF141518),
            onBackground = Color(0xFFE8E8EC),
        )
    } else {
        lightColorScheme(
            primary = accent,
            onPrimary = Color.White,
            primaryContainer = tint,
            onPrimaryContainer = Color(0xFF1D1E22),
            surface = Color(0xFFFCFCFD),
            onSurface = Color(0xFF1D1E22),
            surfaceVariant = Color(0xFFE9EAEE),
            onSurfaceVariant = Color(0xFF424754),
            background = Color(0xFFF1F2F5),
            onBackground = Color(0xFF1D1E22),
        )
    }
}

/** Whether keys are drawn with a raised, 3D edge. */
internal val LocalThreeDKeys = compositionLocalOf { false }

/** The key plate style of the current theme. */
internal val LocalKeyStyle = compositionLocalOf { KeyStyle.SYSTEM }

/** Key plate opacity over a photo or artwork backdrop; null means opaque plates. */
internal val LocalKeyPlateAlpha = compositionLocalOf<Float?> { null }

/** Whether a photo backdrop lies behind the keys. */
internal val LocalPhotoBackdrop = compositionLocalOf { false }

/** Height of one typing key. */
internal val LocalTypingKeyHeight = compositionLocalOf<Dp> { 48.dp }

/** The keyboard shell's flat fill. */
internal val KeyboardChrome: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.background

/** The thin border of the shell over a backdrop. */
internal val KeyboardChromeBorder: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)

/** The shell's translucent fill over a backdrop, so the picture shows through. */
internal val KeyboardChromePanelBrush: Brush
    @Composable @ReadOnlyComposable get() = Brush.verticalGradient(
        listOf(
            MaterialTheme.colorScheme.background.copy(alpha = 0.55f),
            MaterialTheme.colorScheme.background.copy(alpha = 0.35f),
        ),
    )
