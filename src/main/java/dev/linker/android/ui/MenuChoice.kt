package dev.linker.android.ui

/** A checkable choice in a menu section. */
data class MenuChoice(val label: String, val checked: Boolean, val onClick: () -> Unit)
