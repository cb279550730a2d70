/*
 * Draws one region filter chip for a lazy list position. It reads the region string at the index
 * and marks the chip selected when that string equals regionOn. It attaches a remembered click
 * handler and a label built from names and regionCounts.
 */
package dev.linker.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class RegionChipItem(
    private val items: List<String>,
    private val regionOn: String,
    private val regionState: MutableState<String>,
    private val names: Map<String, String>,
    private val regionCounts: Map<String, Int>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        with(scope) {
            val region = items[index]
            FilterChip(
                selected = regionOn == region,
                onClick = remember(regionState, region) { RegionChipClick(region, regionState) },
                label = { RegionChipLabel(names, region, regionCounts) },
            )
        }
    }
}

/** Narrows the list to the chip's region. */
private class RegionChipClick(
    private val region: String,
    private val regionState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        regionState.value = region
    }
}

/** The region's name and how many lines it holds, e.g. "Japan 9". */
@Composable
private fun RegionChipLabel(names: Map<String, String>, region: String, regionCounts: Map<String, Int>) {
    Text("${names[region] ?: region} ${regionCounts[region] ?: 0}")
}
