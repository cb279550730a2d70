/*
 * Renders a chip in a lazy list row whose click flips a caller-owned boolean state. The label is
 * built from the hidden count and that same state.
 */
package dev.linker.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import dev.linker.android.R

// Chip that toggles whether the remaining regions are listed.
internal class FilterChipSlot(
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

/** "More" with the hidden count while folded, "Fewer" while every region is listed. */
@Composable
private fun FilterChipLabel(hidden: Int, moreRegionsState: MutableState<Boolean>) {
    Text(if (moreRegionsState.value) stringResource(R.string.loc_fewer) else "${stringResource(R.string.loc_more_regions)} $hidden")
}
