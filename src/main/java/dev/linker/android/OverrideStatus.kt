/*
 * Lists the states an override can be in. overrideStatus picks exactly one of them, checking
 * disabled first, then inactive, then op count.
 */
package dev.linker.android

/** What an override currently does, as computed by [overrideStatus]. */
sealed interface OverrideStatus {
    /** Enabled but not active. */
    data object Inactive : OverrideStatus

    /** Enabled and active, but with no ops. */
    data object Nothing : OverrideStatus

    /** Disabled. */
    data object Off : OverrideStatus
    /**
     * Only produced when the three counts sum to more than zero.
     */
    data class Ops(val rules: Int, val nodes: Int, val groups: Int) : OverrideStatus
}
