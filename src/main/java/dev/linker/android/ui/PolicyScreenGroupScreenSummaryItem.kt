/*
 * Wraps Summary as a lazy-list item for the group screen, passing it the group captured at
 * construction and 0 as its changed flags.
 */
package dev.linker.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import dev.linker.android.Group

internal class PolicyScreenGroupScreenSummaryItem(
    val group: Group
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // The item is skipped only when the incoming flags show no change and the composer is
        // skipping; otherwise Summary runs again with the same group.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-959597563, changed, -1,
                    "dev.linker.android.ui.GroupScreen.<anonymous>.<anonymous>.<anonymous> (PolicyScreen.kt:161)")
            }
            Summary(group, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
