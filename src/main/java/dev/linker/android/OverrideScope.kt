package dev.linker.android

/**
 * Per-scope override summary.
 * A scope is `"all"` or `"subscription:<name>"`.
 */
data class OverrideScope(
    /** `"all"` or `"subscription:<name>"`. */
    val scope: String,
    /** Overrides attached to this scope. */
    val count: Int,
    /** How many of them are disabled. */
    val off: Int,
    /** Whether any override in this scope has warnings. */
    val warnings: Boolean,
)
