package dev.linker.android.ui

import androidx.compose.ui.graphics.Color

/** The current theme's status colours. */
data class Tones(val good: Color, val warn: Color, val bad: Color)
