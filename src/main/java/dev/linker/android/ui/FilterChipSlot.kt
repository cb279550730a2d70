/*
 * Renders a chip in a lazy list row whose click flips a caller-owned boolean state. The label is
 * built from the hidden count and that same state.
 */
package dev.linker.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Chip that toggles whether the remaining regions are listed.
private class FilterChipSlot(
    private val moreRegionsState: MutableState<Boolean>,
    private val hidden: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FilterChip(
            selected = false,
            onClick = {
                moreRegionsState.value = !moreRegionsState.value
            },
            label = { FilterChipLabel(hidden, moreRegionsState) },
        )
    }
}
