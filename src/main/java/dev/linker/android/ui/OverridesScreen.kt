/*
 * Renders the overrides UI from AppState: a tappable summary row for one scope, and a screen that
 * lists the overrides in one scope. The screen asks for a subscription refresh once when it is
 * shown. It checks the scope's subscription name against state.subscriptions and filters
 * state.overrides by exact scope string. Each listed override gets a status line, built by passing
 * overrideStatus through statusText, and one line per warning, mapped by warningText from its code
 * to a localized string.
 */
package dev.linker.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.linker.android.AppState
import dev.linker.android.Override
import dev.linker.android.OverrideScope
import dev.linker.android.OverrideStatus
import dev.linker.android.OverrideWarning
import dev.linker.android.R
import dev.linker.android.SCOPE_ALL
import dev.linker.android.SCOPE_SUB
import dev.linker.android.overrideStatus

/** "Overrides" row for a scope. */
@Composable
fun OverrideScopeRow(title: String?, s: OverrideScope, warning: String? = null, indented: Boolean = false, onClick: () -> Unit) {
    // The tones from LocalTones give the warning colour used by both the inline warning text and
    // the icon.
    val t = LocalTones.current
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(start = if (indented) 16.dp else 0.dp, top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            if (title != null) Text(title, style = MaterialTheme.typography.bodyLarge)
            // When some overrides are off, the off count is passed as an extra format argument.
            // s.count still chooses the plural form and fills the first argument in both branches.
            val count = if (s.off > 0)
                pluralStringResource(R.plurals.ovr_count_off, s.count, s.count, s.off.toString())
            else
                pluralStringResource(R.plurals.ovr_count, s.count, s.count)
            // With no title, the count line is the row's only heading, so it is shown in the
            // primary colour at bodyMedium size instead of the smaller, muted style.
            Text(
                count,
                color = if (title == null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = if (title == null) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
            )
            if (warning != null) {
                Text(warning, color = t.warn, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The icon appears only when the scope reports warnings, and its contentDescription lets
        // screen readers announce them.
        if (s.warnings) {
            Icon(
                Icons.Filled.Warning,
                contentDescription = stringResource(R.string.ovr_has_warnings),
                modifier = Modifier.size(18.dp),
                tint = t.warn,
            )
        }
        Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Lists overrides for one scope ("all" or "subscription:<name>").
 */
@Composable
fun OverridesScreen(state: AppState, scope: String, onBack: () -> Unit) {
    // Keyed on Unit, so the refresh runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { state.refreshSubscriptions() }
    // removePrefix leaves strings without the prefix unchanged: "subscription:home" becomes
    // "home", and "all" stays "all". That value is never used, because the title and the missing
    // check both branch on scope == "all" first.
    val subName = scope.removePrefix(SCOPE_SUB)
    val title = if (scope == SCOPE_ALL) stringResource(R.string.ovr_all_title)
    else stringResource(R.string.ovr_sub_title, subName)
    // Warn if no subscription with this scope's name exists.
    val scopeMissing = scope != SCOPE_ALL && state.subscriptions.none { it.name == subName }
    // The match is exact, so a scope string must equal the override's scope field character for
    // character.
    val list = state.overrides.filter { it.scope == scope }

    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
        item { PageTitle(title, onBack) }
        if (scopeMissing) {
            item {
                Text(
                    stringResource(R.string.ovr_scope_missing),
                    color = LocalTones.current.bad,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                )
            }
        }
        // The empty hint is an extra item; the footer below is still shown.
        if (list.isEmpty()) {
            item { Hint(stringResource(R.string.ovr_empty)) }
        }
        // Names act as LazyColumn keys, so they must be unique within one scope's list, because
        // LazyColumn rejects duplicate keys.
        items(list, key = { it.name }) { o ->
            OverrideRow(o)
            HorizontalDivider()
        }
        // The footer is always the last item, whether or not the list has entries.
        item {
            Text(
                stringResource(R.string.ovr_foot),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            )
        }
    }
}

/** Read-only override row: name + one line of what it does + warnings. */
@Composable
private fun OverrideRow(o: Override) {
    val t = LocalTones.current
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Long names wrap to at most two lines and then end with an ellipsis.
        Text(
            text = o.name,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge,
        )
        // overrideStatus works out the state from the override, and statusText turns it into
        // localized text.
        Text(
            statusText(overrideStatus(o)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Warnings on this override; insecure ones are shown in the "bad" tone.
        for (w in o.warnings) {
            // The comparison uses the full prefixed code, while warningText strips the "override."
            // prefix before its lookup.
            val bad = w.code == "override.insecure" || w.code == "override.via_plaintext"
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Icon(
                    Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp).padding(top = 2.dp),
                    tint = if (bad) t.bad else t.warn,
                )
                Text(warningText(w), color = if (bad) t.bad else t.warn, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun warningText(w: OverrideWarning): String {
    // Stripping the prefix makes "override.no_match" and a bare "no_match" pick the same string.
    // Codes with no known mapping fall back to the warning's own text.
    val code = w.code.removePrefix("override.")
    val base = when (code) {
        "insecure" -> stringResource(R.string.ovr_warn_insecure)
        "via_plaintext" -> stringResource(R.string.ovr_warn_via_plaintext)
        "no_match" -> stringResource(R.string.ovr_warn_no_match)
        "scope_missing" -> stringResource(R.string.ovr_warn_scope_missing)
        "name_taken" -> stringResource(R.string.ovr_warn_name_taken)
        "header_skipped" -> stringResource(R.string.ovr_warn_header_skipped)
        "field_unsupported" -> stringResource(R.string.ovr_warn_field_unsupported)
        "no_diff" -> stringResource(R.string.ovr_warn_no_diff)
        else -> w.text
    }
    // When a node is named it is appended in parentheses, for example "base (nodeA)".
    return if (w.node != null) "$base (${w.node})" else base
}

@Composable
private fun statusText(status: OverrideStatus): String = when (status) {
    OverrideStatus.Off -> stringResource(R.string.ovr_off_hint)
    OverrideStatus.Inactive -> stringResource(R.string.ovr_inactive)
    OverrideStatus.Nothing -> stringResource(R.string.ovr_ops_none)
    is OverrideStatus.Ops -> listOfNotNull(
        status.rules.takeIf { it > 0 }?.let { pluralStringResource(R.plurals.ovr_ops_rules, it, it) },
        status.nodes.takeIf { it > 0 }?.let { pluralStringResource(R.plurals.ovr_ops_nodes, it, it) },
        status.groups.takeIf { it > 0 }?.let { pluralStringResource(R.plurals.ovr_ops_groups, it, it) },
    ).joinToString(" · ")
}
