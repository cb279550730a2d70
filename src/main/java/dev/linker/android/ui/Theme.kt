/*
 * Builds the app theme: LinkerTheme checks the system dark setting and applies the matching
 * Material 3 color scheme and status Tones together, so the two always agree.
 */
package dev.linker.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Light scheme; its error color equals LightTones.bad, so error text and bad status look alike.
 */
private val Light = lightColorScheme(
    primary = Color(116, 140, 164), onPrimary = Color.White,
    primaryContainer = Color(222, 229, 236), onPrimaryContainer = Color(18, 18, 20),
    secondaryContainer = Color(222, 229, 236), onSecondaryContainer = Color(18, 18, 20),
    background = Color(246, 246, 247), onBackground = Color(18, 18, 20),
    surface = Color(246, 246, 247), onSurface = Color(18, 18, 20),
    error = Color(192, 98, 88),
    surfaceContainer = Color(255, 255, 255),
)

/**
 * Dark counterpart with lighter accents on near-black; its error color equals DarkTones.bad.
 */
private val Dark = darkColorScheme(
    primary = Color(152, 174, 198), onPrimary = Color(10, 10, 11),
    primaryContainer = Color(44, 52, 62), onPrimaryContainer = Color(236, 236, 238),
    secondaryContainer = Color(44, 52, 62), onSecondaryContainer = Color(236, 236, 238),
    background = Color(10, 10, 11), onBackground = Color(236, 236, 238),
    surface = Color(10, 10, 11), onSurface = Color(236, 236, 238),
    error = Color(222, 136, 124),
    surfaceContainer = Color(24, 24, 27),
)

private val LightTones = Tones(good = Color(92, 150, 112), warn = Color(190, 146, 80), bad = Color(192, 98, 88))
private val DarkTones = Tones(good = Color(132, 186, 150), warn = Color(218, 182, 118), bad = Color(222, 136, 124))

/**
 * Defaults to light tones, so readers outside LinkerTheme still get values; because it is static,
 * providing a new value recomposes the whole subtree.
 */
val LocalTones = staticCompositionLocalOf { LightTones }

@Composable
fun LinkerTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // Tones and colors both follow the single dark flag read above.
    CompositionLocalProvider(LocalTones provides (if (dark) DarkTones else LightTones)) {
        MaterialTheme(colorScheme = if (dark) Dark else Light, content = content)
    }
}
