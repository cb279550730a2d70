package dev.linker.android

/** A non-fatal problem found in an override. */
data class OverrideWarning(
    val code: String,
    val text: String,
    /** The node the warning points at, or null when there is none. */
    val node: String?,
)
