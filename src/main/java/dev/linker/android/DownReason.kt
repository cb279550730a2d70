/*
 * Being sealed, a when over DownReason can be exhaustive without else; Unknown carries no detail,
 * unlike the other three.
 */
package dev.linker.android

/** Why the link is considered down. */
sealed interface DownReason {
    /** [n] failures in a row, [err] the latest reason. */
    data class Failures(val n: Int, val err: String) : DownReason
    /** the check failed with [err]. */
    data class Check(val err: String) : DownReason
    /** any other cause, described by [text]. */
    data class Other(val text: String) : DownReason
    data object Unknown : DownReason
}
