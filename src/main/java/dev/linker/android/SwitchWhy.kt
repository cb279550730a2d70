/*
 * Reasons for a line switch form a closed set, so a when over them needs no else branch.
 */
package dev.linker.android

/** Why the tunnel switched to a line. */
sealed interface SwitchWhy {
    data object Better : SwitchWhy
    /** Switched after [n] failures. */
    data class DownFailures(val n: Int) : SwitchWhy
    data object DownCheck : SwitchWhy
    data object Down : SwitchWhy
}
