package dev.linker.android.ui

/** An optionally titled group of menu choices. */
data class MenuSection(val title: String?, val choices: List<MenuChoice>)
