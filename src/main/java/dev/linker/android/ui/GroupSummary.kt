/*
 * Wraps Summary as a lazy-list item for the group screen, passing it the group.
 */
package dev.linker.android.ui

import androidx.compose.runtime.Composable
import dev.linker.android.Group

/** The group page's summary card item. */
@Composable
internal fun GroupSummary(group: Group) {
    Summary(group)
}
