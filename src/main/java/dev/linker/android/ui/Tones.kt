package dev.linker.android.ui

import androidx.compose.ui.graphics.Color

/** رنگ‌های وضعیت تم جاری. */
data class Tones(val good: Color, val warn: Color, val bad: Color)
