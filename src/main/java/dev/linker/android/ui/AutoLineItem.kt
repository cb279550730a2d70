/*
 * Builds the auto-selection row of a group's line list, followed by a divider. It finds the status
 * group whose name matches auto and takes its now line. If now is null, it uses the group's
 * selected value, and an empty selected counts as none. A found line is described through
 * status.label, and a missing one shows a generic body text. Tapping the row passes the group name
 * and auto to onSelect.
 */
package dev.linker.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.linker.android.Delay
import dev.linker.android.Group
import dev.linker.android.R
import dev.linker.android.Status

internal class AutoLineItem(
    private val status: Status,
    private val delays: Map<String, Delay>,
    private val auto: String,
    private val group: Group,
    private val busy: Boolean,
    private val onSelect: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            val autoTitle = stringResource(R.string.home_auto)
            // Line currently picked by the auto group, if any.
            val now =
                status.groups
                    .firstOrNull { it.name == auto }
                    ?.run { this.now ?: selected.takeUnless { it.isEmpty() } }
            val autoInfo =
                now?.let {
                    "${stringResource(R.string.lines_auto_using)} ${status.label(it)}"
                } ?: stringResource(R.string.lines_auto_body)
            // Null when delays has no entry for auto.
            val autoDelay = delays[auto]
            // The current tag appears only when this group's selection is the auto entry itself;
            // otherwise null is passed.
            val autoSelected = if (group.selected == auto) stringResource(R.string.lines_current) else null
            LineItem("\u26a1", autoTitle, autoInfo, autoDelay, autoSelected, false, !busy) { onSelect(group.name, auto) }
            HorizontalDivider()
        }
    }
}
