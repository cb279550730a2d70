/*
 * Shows one segmented button per pair of mode string and label resource, and selects the button
 * whose mode equals the app's current mode. Tapping the current mode does nothing. Tapping another
 * mode launches a coroutine that sends the new mode through the app state; include with no apps
 * then raises the shared choosing flag.
 */
package dev.linker.android.ui

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dev.linker.android.AppState
import dev.linker.android.PerApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SingleChoiceSegmentedButtonRowScope.PerAppSectionSegmentRow(
    modes: List<Pair<String, Int>>,
    app: PerApp,
    state: AppState,
    scope: CoroutineScope,
    choosing: MutableState<Boolean>
) {
    // The item shape depends on the index and the list size, so with three modes the buttons get
    // positions 0, 1 and 2 of 3.
    modes.forEachIndexed { index, (mode, labelRes) ->
        val selected = app.mode == mode
        SegmentedButton(
            selected = selected,
            onClick = {
                if (app.mode != mode) {
                    // An include list with no apps needs a choice of apps first
                    if (mode == "include" && app.apps.isEmpty()) {
                        // Include is saved first, then the shared flag opens the picker.
                        scope.launch { runSetPerApp(state, app, mode); choosing.value = true }
                    } else {
                        // The copy keeps the existing apps list and replaces only the mode.
                        scope.launch { runSetPerApp(state, app, mode) }
                    }
                }
            },
            shape = SegmentedButtonDefaults.itemShape(index, modes.size),
            enabled = !state.busy,
            icon = {},
            label = { PerAppLabel(labelRes) }
        )
    }
}
