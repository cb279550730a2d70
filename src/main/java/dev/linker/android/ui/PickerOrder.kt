/*
 * Ranks pairs only by whether their package is in the chosen set.
 */
package dev.linker.android.ui

import androidx.compose.runtime.MutableState

/** Selected packages sort to the top of the picker, ties keep the incoming order. */
internal class PickerOrder(private val chosen: MutableState<Set<String>>) : Comparator<Pair<String, String>> {
    /**
     * Compares the not-chosen flags: false sorts before true, so chosen packages rank first.
     */
    override fun compare(a: Pair<String, String>, b: Pair<String, String>) =
        compareValues(a.first !in chosen.value, b.first !in chosen.value)
}
