/*
 * Click handler that stores a member's name, a blank line and then its detail text into the detail
 * state.
 */
package dev.linker.android.ui

import androidx.compose.runtime.MutableState

internal class DetailAction(
    val member: String,
    val detailText: String,
    val detail: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        detail.value = member + "\n\n" + detailText
    }
}
