/*
 * Closes the set of score outcomes, so a when must handle a rate, too few samples, and each down
 * form.
 */
package dev.linker.android

/**
 * A proxy's score: a rate in percent, too few samples, or a down verdict.
 */
sealed interface ScoreState {
    data class Rate(val percent: Int) : ScoreState
    data object Few : ScoreState
    data object Down : ScoreState
    data object DownCheck : ScoreState
    data class DownFailures(val n: Int) : ScoreState
}
