/*
 * Renders the Settings tab from AppState: the subscriptions (node count, last update in words,
 * last error; add through the add-subscription dialog, update one or all, remove after a confirm
 * dialog), the override scopes, rows that open the rules and modules pages, the per-app scope,
 * auto-connect, replaying the guided setup and the about lines. Opening a page swaps the whole tab
 * for it until its back; the open page survives Activity recreation. The subscriptions and
 * overrides are fetched once each time the list is shown.
 */
package dev.linker.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.linker.android.AppLabels
import dev.linker.android.AppState
import dev.linker.android.R
import dev.linker.android.SCOPE_ALL
import dev.linker.android.SCOPE_SUB
import dev.linker.android.Subscription
import dev.linker.android.orphanScopes
import dev.linker.android.overrideScope
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.launch

/** The settings' confirm dialogs. */
sealed interface Dialog {
    /** Remove the subscription [name] and its lines. */
    data class Remove(val name: String) : Dialog
}

/** The Settings tab; [onReplayOnboarding] shows the guided setup again. */
@Composable
fun SettingsScreen(state: AppState, labels: AppLabels, onReplayOnboarding: () -> Unit) {
    // null shows the list; "rules" and "modules" their pages; any other value is an override scope.
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    // Back from a page scrolled past its title, whose own back handler is then gone.
    BackHandler(page != null) { page = null }
    when (val p = page) {
        null -> SettingsList(state, labels, onReplayOnboarding) { page = it }
        "rules" -> RulesScreen(state) { page = null }
        "modules" -> ModulesScreen(state) { page = null }
        else -> OverridesScreen(state, p) { page = null }
    }
}

@Composable
private fun SettingsList(
    state: AppState,
    labels: AppLabels,
    onReplayOnboarding: () -> Unit,
    onOpen: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var dialog by remember { mutableStateOf<Dialog?>(null) }
    var adding by remember { mutableStateOf<AddLines?>(null) }
    LaunchedEffect(Unit) { state.refreshSubscriptions() }
    val subs = state.subscriptions
    val overrides = state.overrides

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        Section(stringResource(R.string.sub_title)) {
            Note(stringResource(R.string.sub_subtitle))
            if (subs.isEmpty()) {
                Text(stringResource(R.string.sub_empty), style = MaterialTheme.typography.bodyLarge)
                Note(stringResource(R.string.sub_empty_body))
            }
            for (s in subs) {
                SubscriptionRow(s, !state.busy, { dialog = Dialog.Remove(s.name) }) {
                    scope.launch { state.runUpdateSubscription(s) }
                }
                // A subscription's own overrides sit under it, as a link in the primary colour.
                overrideScope(overrides, SCOPE_SUB + s.name)?.let {
                    OverrideScopeRow(null, it, indented = true) { onOpen(SCOPE_SUB + s.name) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { adding = AddLines.Sub() }, enabled = !state.busy) {
                    Text(stringResource(R.string.add_subscription))
                }
                if (subs.isNotEmpty()) {
                    TextButton(onClick = { scope.launch { state.runRefreshSubscriptions() } }, enabled = !state.busy) {
                        Text(stringResource(R.string.sub_update_all))
                    }
                }
            }
        }

        // Overrides are edited in the profile, not here: the rows only open their read-only list.
        val all = overrideScope(overrides, SCOPE_ALL)
        val orphans = orphanScopes(overrides, subs.map { it.name })
        if (all != null || orphans.isNotEmpty()) {
            Section(stringResource(R.string.ovr_link)) {
                Note(stringResource(R.string.ovr_phone_read_only))
                all?.let { OverrideScopeRow(stringResource(R.string.ovr_scope_all), it) { onOpen(SCOPE_ALL) } }
                for (name in orphans) {
                    overrideScope(overrides, SCOPE_SUB + name)?.let {
                        OverrideScopeRow(name, it, stringResource(R.string.ovr_orphan)) { onOpen(SCOPE_SUB + name) }
                    }
                }
            }
        }

        Section(null) {
            PageRow(stringResource(R.string.rules_title)) { onOpen("rules") }
            PageRow(stringResource(R.string.mod_title)) { onOpen("modules") }
        }
        Section(stringResource(R.string.per_app_title)) { PerAppSection(state, labels) }
        Section(stringResource(R.string.auto_title)) { AutoConnectSection(state) }
        Section(stringResource(R.string.onb_reopen)) {
            Note(stringResource(R.string.onb_reopen_hint))
            OutlinedButton(onClick = onReplayOnboarding) { Text(stringResource(R.string.onb_reopen_button)) }
        }
        Section(stringResource(R.string.about_title)) {
            // The version is the engine's, known once its first status arrived.
            state.status?.version?.takeIf { it.isNotEmpty() }?.let {
                Text(stringResource(R.string.version, it), style = MaterialTheme.typography.bodyMedium)
            }
            Note(stringResource(R.string.about_source))
            Note(stringResource(R.string.about_license))
        }
    }

    AddLinesDialogs(state, adding) { adding = it }
    // Only Remove exists; the cast names the subscription the dialog asks about.
    (dialog as? Dialog.Remove)?.let { d ->
        AlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = {
                TextButton(onClick = {
                    dialog = null
                    scope.launch { state.runRemoveDialogSubscription(d) }
                }) { Text(stringResource(R.string.sub_remove)) }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text(stringResource(R.string.cancel)) } },
            text = { Text(stringResource(R.string.sub_remove_confirm, d.name)) },
        )
    }
}

/** A section heading, if any, over its padded content. */
@Composable
private fun Section(title: String?, content: @Composable ColumnScope.() -> Unit) {
    if (title != null) SectionLabel(title)
    Column(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = if (title == null) 12.dp else 0.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** Muted secondary text under a heading. */
@Composable
private fun Note(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A row that opens a page. */
@Composable
private fun PageRow(title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleLarge)
    }
}

/** One subscription: name, node count with the last update, the last error, and its actions. */
@Composable
private fun SubscriptionRow(s: Subscription, enabled: Boolean, onRemove: () -> Unit, onUpdate: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(s.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
        Note(pluralStringResource(R.plurals.sub_line, s.nodes, s.nodes, updatedText(s)))
        s.lastError?.let { Text(it, color = LocalTones.current.bad, style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onUpdate, enabled = enabled) { Text(stringResource(R.string.sub_update_one)) }
            TextButton(onClick = onRemove, enabled = enabled) { Text(stringResource(R.string.sub_remove)) }
        }
    }
}

/**
 * How long ago [s] last updated, in words. With no (readable) update time it reads "never", or
 * "never successfully" once a fetch has failed.
 */
@Composable
private fun updatedText(s: Subscription): String {
    val at = s.updatedAt?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
        ?: return stringResource(if (s.failures > 0) R.string.sub_never_ok else R.string.sub_never)
    val min = Duration.between(at, Instant.now()).toMinutes()
    return when {
        min < 1 -> stringResource(R.string.sub_just_now)
        min < 60 -> stringResource(R.string.sub_min, min)
        min < 24 * 60 -> stringResource(R.string.sub_hour, min / 60)
        else -> stringResource(R.string.sub_day, min / (24 * 60))
    }
}
