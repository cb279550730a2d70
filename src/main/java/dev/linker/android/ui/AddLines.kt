/*
 * Reads text from the clipboard or a paste box and sends it one of two ways: text that
 * looksLikeSubscription opens an add-subscription prompt, and anything else is imported as nodes.
 * The parent owns the open dialog kind (AddLines?) and passes it to AddLinesDialogs, which shows
 * the matching dialog. Every change to that kind goes through onOpen, including the switch from
 * the paste dialog to the subscription dialog. Each confirm first closes the dialog with
 * onOpen(null) and then starts the AppState call in a coroutine. A toast appears only when that
 * call returns a non-null result.
 */
package dev.linker.android.ui

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.linker.android.AppState
import dev.linker.android.R
import dev.linker.android.looksLikeSubscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Add-lines states. */
sealed interface AddLines {
    /** Import a subscription URL. */
    data class Sub(val url: String = "") : AddLines

    /** Paste lines. */
    data object Paste : AddLines
}

/** Adds a subscription through the API under the current main group (or "Proxy" when there is
 *  none) and confirms with a toast once it succeeded.
 */
private fun addSubscription(
    context: Context,
    scope: CoroutineScope,
    state: AppState,
    name: String,
    url: String,
) {
    scope.launch {
        // If there is no status or it has no main group, the subscription goes under the literal
        // group "Proxy".
        val pick = state.status?.mainGroup?.name ?: "Proxy"
        val out = state.run { it.addSubscription(name, url, pick) }
        // A null result from state.run skips the toast, so nothing confirms the add in that case.
        if (out != null) {
            Toast.makeText(context, context.getString(R.string.sub_added, name), Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Passes the text to importNodes untrimmed. The toast uses n twice: once to pick the plural form
 * and once as the format argument, so n = 3 picks the "other" form and shows 3.
 */
private fun importLines(
    context: Context,
    scope: CoroutineScope,
    state: AppState,
    text: String,
) {
    scope.launch {
        val n = state.run { it.importNodes(text) }
        if (n != null) {
            Toast.makeText(
                context,
                context.resources.getQuantityString(R.plurals.imp_done, n, n),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}

/// Pop the available system clipboard's first item as plain text, trimmed. Returns "" when there's
/// no text on the clipboard.
fun clipboardText(context: Context): String {
    // getSystemService can return null, so every later step uses safe calls and falls through to
    // "".
    val cm = context.getSystemService(ClipboardManager::class.java)
    // coerceToText also turns non-text clip items into text. A clip with zero items yields null
    // here and then "".
    val text = cm?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
    return text.orEmpty().trim()
}

/// Kick off import/sub-prompt off the current clipboard contents. When the clipboard is empty,
/// show a toast instead of importing.
fun addFromClipboard(
    context: Context,
    scope: CoroutineScope,
    state: AppState,
    onOpen: (AddLines?) -> Unit,
) {
    // Empty text is checked before the subscription test, so a blank or whitespace-only clipboard
    // only shows a toast.
    val text = clipboardText(context)
    when {
        text.isEmpty() ->
            Toast.makeText(
                context,
                context.getString(R.string.onb_clip_empty),
                Toast.LENGTH_SHORT,
            ).show()
        // Only the subscription case opens a dialog. Other text is imported at once, without the
        // paste dialog.
        looksLikeSubscription(text) -> onOpen(AddLines.Sub(text))
        else -> importLines(context, scope, state, text)
    }
}

/** Host the import/sub-paste/sub-add dialogs anywhere. [lines] is the parent's open kind; the
 *  parent holds it and [onOpen] changes it. */
@Composable
fun AddLinesDialogs(
    state: AppState,
    lines: AddLines?,
    onOpen: (AddLines?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Copying lines into a local val lets the Sub branch read request.url through a smart cast.
    when (val request = lines) {
        is AddLines.Sub -> AddSubscriptionDialog(
            initialUrl = request.url,
            onDismiss = { onOpen(null) },
            onAdd = { name, url ->
                onOpen(null)
                addSubscription(context, scope, state, name, url)
            },
        )
        // Choosing "as subscription" swaps in the Sub branch, which builds a new dialog with the
        // url pre-filled.
        AddLines.Paste -> PasteDialog(
            onDismiss = { onOpen(null) },
            onAsSubscription = { url -> onOpen(AddLines.Sub(url)) },
            onImport = { text ->
                onOpen(null)
                importLines(context, scope, state, text)
            },
        )
        // With no open kind, nothing is shown.
        null -> Unit
    }
}

@Composable
private fun AddSubscriptionDialog(
    initialUrl: String,
    onDismiss: () -> Unit,
    onAdd: (name: String, url: String) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // remember has no key, so initialUrl is read only on first composition. A later change to it
    // does not reset the field.
    var url by remember { mutableStateOf(initialUrl) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onAdd(name.trim(), url.trim()) },
                enabled = name.isNotBlank() && looksLikeSubscription(url),
            ) { Text(stringResource(R.string.sub_add)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.sub_add_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.sub_name)) },
                    placeholder = { Text(stringResource(R.string.sub_name_placeholder)) },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = { Text(stringResource(R.string.sub_url)) },
                    singleLine = true,
                )
            }
        },
    )
}

@Composable
private fun PasteDialog(
    onDismiss: () -> Unit,
    onAsSubscription: (url: String) -> Unit,
    onImport: (text: String) -> Unit,
) {
    val context = LocalContext.current
    // The clipboard is read once, when the dialog first composes. After that the field holds only
    // what the user types.
    var text by remember { mutableStateOf(clipboardText(context)) }
    // This is re-evaluated on every edit, so the confirm button and the hint switch between
    // subscription and import as the text changes.
    val subscription = looksLikeSubscription(text)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (subscription) {
                // The url is passed on trimmed, while the import button hands over the raw text.
                TextButton(onClick = { onAsSubscription(text.trim()) }) {
                    Text(stringResource(R.string.imp_add_as_sub))
                }
            } else {
                // Import is disabled while the text is blank.
                TextButton(onClick = { onImport(text) }, enabled = text.isNotBlank()) {
                    Text(stringResource(R.string.imp_import))
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.imp_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.imp_body), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                )
                // The hint lines show only while the text looks like a subscription, matching the
                // confirm button above.
                if (subscription) {
                    Text(
                        stringResource(R.string.imp_looks_like_sub),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(stringResource(R.string.imp_looks_like_sub_hint), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
