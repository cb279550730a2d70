package dev.linker.android

/** an exit's location; either part may be unknown. */
data class Exit(val country: String?, val city: String?)
