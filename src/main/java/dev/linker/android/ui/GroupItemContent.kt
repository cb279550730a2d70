/*
 * Renders one lazy-list entry per index from the captured group state, giving the row a remembered
 * SelectAction, a remembered DetailAction tied to the shared detail state, or no action.
 */
package dev.linker.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import dev.linker.android.Delay
import dev.linker.android.Group
import dev.linker.android.R

/** One member item of the group page: the member row and the divider below it. */
internal class GroupItemContent(
    private val items: List<String>,
    private val g: Group,
    private val current: String?,
    private val nodeKinds: Map<String, String>,
    private val delays: Map<String, Delay>,
    private val busy: Boolean,
    private val onSelect: (group: String, name: String) -> Unit,
    private val detail: MutableState<String?>,
) {
    /** In a select group a tap selects the member; in other groups a tap shows the score details, if any. */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val name = items[index]
        val score = g.scores?.get(name)
        // This is null whenever the group has no scores map, and a name missing from scores
        // reaches scoreDetail as null.
        val scoreMsg = if (g.scores == null) null else scoreDetail(score)
        // Names missing from nodeKinds get the builtin label for DIRECT or REJECT and the group
        // label otherwise, and the remember keys recreate an action only when its inputs change.
        MemberRow(g, name, current == name, nodeKinds[name] ?: stringResource(if (name == "DIRECT" || name == "REJECT") R.string.pol_builtin else R.string.pol_group), delays[name], !busy, if (g.type == "select") remember(name, g, onSelect) { SelectAction(name, g, onSelect) } else if (scoreMsg != null) remember(detail, name, scoreMsg) { DetailAction(name, scoreMsg, detail) } else null)
        HorizontalDivider()
    }
}
