/*
 * Bundles the group screen's data, state holders and callbacks into a LazyListScope builder whose
 * invoke forwards them all to groupScreenListContent.
 */
package dev.linker.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import dev.linker.android.Delay
import dev.linker.android.Group

class GroupScreenListContent(
    val group: Group?,
    val delays: Map<String, Delay>,
    val onBack: () -> Unit,
    val name: String,
    val searching: MutableState<Boolean>,
    val byLatency: MutableState<Boolean>,
    val onTest: (String) -> Unit,
    val testing: Boolean,
    val query: MutableState<String>,
    val nodeKinds: Map<String, String>,
    val busy: Boolean,
    val onSelect: (String, String) -> Unit,
    val detail: MutableState<String?>
) : (LazyListScope) -> Unit {

    /**
     * Argument order matters because searching and byLatency share a type, so swapping them here
     * would still compile.
     */
    override fun invoke(scope: LazyListScope) {
        scope.groupScreenListContent(group, delays, onBack, name, searching, byLatency, onTest, testing, query, nodeKinds,
            busy, onSelect, detail)
    }
}
