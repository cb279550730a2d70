/*
 * Renders the tunnel's per-app scope controls: a segmented choice between the modes "off",
 * "include" and "exclude", a button that shows how many packages are chosen, and a full-screen
 * dialog for picking them. PerAppSection reads the current PerApp from AppState and asks the state
 * to refresh it once. It turns each picker save into a new PerApp, which it passes
 * to saveApp in a coroutine. AppPicker edits only a local copy of the selection and loads the app
 * list off the main thread through loadApps. It reports back through onSave or onDismiss, so
 * nothing is passed on until Save is pressed.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.linker.android.AppLabels
import dev.linker.android.AppState
import dev.linker.android.PerApp
import dev.linker.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Per-app scope of the tunnel: all apps, only the chosen ones, or all but the chosen ones. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PerAppSection(state: AppState, labels: AppLabels) {
    // Coroutines launched here are tied to this composable, so a save still running is cancelled
    // if the section leaves composition.
    val scope = rememberCoroutineScope()
    // Dialog visibility lives only in this composition, not in AppState.
    val picker = remember { mutableStateOf(false) }
    var showPicker by picker
    // The click and save lambdas below capture this snapshot, so they compare against the mode and
    // apps from the last composition.
    val perApp = state.perApp

    // The Unit key runs the refresh once each time the section enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { state.refreshPerApp() }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            stringResource(R.string.per_app_body),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Each key is the mode string compared with perApp.mode and stored in PerApp, and list
        // order fixes each segment's position.
        val options = listOf(
            "off" to R.string.per_app_all,
            "include" to R.string.per_app_include,
            "exclude" to R.string.per_app_exclude,
        )
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // Choosing "include" with nothing picked yet saves it, then opens the picker.
            PerAppSectionSegmentRow(options, perApp, state, scope, picker)
        }

        // Disabled while state.busy, like the mode segments, so the selection can't be edited
        // during a pending change.
        OutlinedButton(onClick = { showPicker = true }, enabled = !state.busy) {
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            Text(
                pluralStringResource(
                    R.plurals.per_app_choose,
                    perApp.apps.size,
                    perApp.apps.size,
                )
            )
        }

        if (showPicker) {
            // AppPicker seeds its remembered state from this only on its first composition, so
            // later perApp changes don't reset an edit in progress.
            val initial = perApp.apps.toSet()
            AppPicker(
                labels = labels,
                initial = initial,
                onDismiss = { showPicker = false },
                onSave = { chosen ->
                    showPicker = false
                    // A non-empty selection is meaningless under "all" — promote it
                    // to "include" so what got picked actually scopes the tunnel.
                    val mode = if (perApp.mode == "off" && chosen.isNotEmpty()) {
                        "include"
                    } else {
                        // Under "exclude", an empty choice is kept as exclude with an empty list,
                        // not turned into off.
                        perApp.mode
                    }
                    val next = if (chosen.isEmpty() && mode == "include") {
                        PerApp.Off // nothing to include: back to all apps
                    } else {
                        // Sorting makes the stored list independent of the order in which rows
                        // were toggled.
                        PerApp(mode, chosen.sorted())
                    }
                    scope.launch { saveApp(state, next) }
                },
            )
        }
    }
}

/**
 * Full-screen dialog that edits a set of package names and returns the final set through onSave.
 * Selection, search text and the loaded list are all local, so Cancel or dismissing discards every
 * toggle.
 */
@Composable
private fun AppPicker(
    labels: AppLabels,
    initial: Set<String>,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
) {
    val context = LocalContext.current
    // Null means the list is still loading; each pair holds the package name first and the label
    // second.
    val items = remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    // remember has no key, so initial is read only when the dialog first composes.
    val chosen = remember { mutableStateOf(initial) }
    val query = remember { mutableStateOf("") }
    val focus = LocalFocusManager.current

    LaunchedEffect(Unit) {
        // loadApps runs on Dispatchers.IO, and the result is assigned back in the effect's
        // coroutine, which recomposes the list.
        items.value = withContext(Dispatchers.IO) { loadApps(labels, context) }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize()) {
            AppPickerContent(focus, labels, onDismiss, onSave, chosen, query, items).Content()
        }
    }
}
