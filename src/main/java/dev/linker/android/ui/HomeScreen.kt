/*
 * Draws the Home tab from the latest status snapshot: the power control with the connection state,
 * a progress bar while an action runs and the last error; the line in use with its delay and
 * quality and a button to the Lines tab; traffic rates while running; and the three routing modes.
 * It owns no state: every tap leaves through onPower, onMode or onOpenLines, and the caller's
 * refresh brings the new status back in.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.linker.android.Delay
import dev.linker.android.Quality
import dev.linker.android.R
import dev.linker.android.Status
import dev.linker.android.Traffic
import dev.linker.android.qualityOf

/** The routing modes in the order they are offered, each with its title and explanation. */
private val modes = listOf(
    Triple("rule", R.string.mode_rule, R.string.mode_rule_body),
    Triple("global", R.string.mode_global, R.string.mode_global_body),
    Triple("direct", R.string.mode_direct, R.string.mode_direct_body),
)

/**
 * The Home tab. A null [status] (no answer yet) counts as stopped and shows no line or mode.
 * [onPower] connects or disconnects, [onMode] asks for a mode by its API name.
 */
@Composable
fun HomeScreen(
    status: Status?,
    traffic: Traffic?,
    delays: Map<String, Delay>,
    busy: Boolean,
    error: String?,
    onPower: () -> Unit,
    onMode: (String) -> Unit,
    onOpenLines: () -> Unit,
) {
    val tones = LocalTones.current
    val running = status?.running == true
    // The line carrying the tunnel; "Auto" applies when the main group's pick is its url-test member
    // and that member has picked a line.
    val exit = status?.exitNode
    val auto = exit != null && status?.mainGroup?.let { it.selected.isNotEmpty() && it.selected == status.autoMember } == true
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // With no nodes at all (setup skipped), a welcome takes the place of a title.
        if (status?.nodes == 0) {
            Text(stringResource(R.string.home_welcome), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.home_welcome_body), style = MaterialTheme.typography.bodyMedium)
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(if (running) R.string.connected else R.string.not_connected),
                    style = MaterialTheme.typography.titleMedium,
                    color = if (running) tones.good else MaterialTheme.colorScheme.onSurface,
                )
                // While running, what the traffic goes through; while stopped, the hint to connect.
                Text(
                    when {
                        !running -> stringResource(R.string.tap_to_connect)
                        status?.mode == "direct" -> stringResource(R.string.home_using_direct)
                        exit != null -> stringResource(R.string.home_using, status.label(exit))
                        else -> stringResource(R.string.home_using_unknown)
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The button is disabled while an action runs, so a second tap can't queue up.
                Button(onClick = onPower, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(if (running) R.string.disconnect else R.string.connect))
                }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        }
        if (status != null) {
            SectionLabel(stringResource(R.string.home_line))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    when {
                        auto -> {
                            Text(stringResource(R.string.home_auto), style = MaterialTheme.typography.titleMedium)
                            exit?.let { Text(stringResource(R.string.home_auto_place, status.label(it))) }
                        }
                        exit != null -> Text(status.label(exit), style = MaterialTheme.typography.titleMedium)
                        else -> {
                            Text(stringResource(R.string.home_no_line), style = MaterialTheme.typography.titleMedium)
                            Text(stringResource(R.string.home_no_line_hint), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // The delay is the exit's last test; untested lines show neither delay nor quality.
                    val delay = exit?.let { delays[it] }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        qualityText(qualityOf(delay))?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
                        DelayText(delay)
                        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) {
                            TextButton(onClick = onOpenLines) { Text(stringResource(R.string.home_change)) }
                        }
                    }
                }
            }
            // Rates come from the last second and are only fetched while running.
            if (running && traffic != null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    Rate(stringResource(R.string.upload), traffic.upBps)
                    Rate(stringResource(R.string.download), traffic.downBps)
                }
            }
            Column {
                modes.forEach { (mode, title, body) ->
                    Row(
                        Modifier.fillMaxWidth()
                            .selectable(status.mode == mode, enabled = !busy, role = Role.RadioButton) { onMode(mode) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = status.mode == mode, onClick = null, enabled = !busy)
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(stringResource(title), style = MaterialTheme.typography.bodyLarge)
                            Text(stringResource(body), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/** The quality word for a measured delay; nothing for an untested one, and DelayText itself names
 *  a failed test. */
private fun qualityText(q: Quality): Int? = when (q) {
    Quality.Great -> R.string.quality_great
    Quality.Ok -> R.string.quality_ok
    Quality.Slow -> R.string.quality_slow
    Quality.Down, Quality.Unknown -> null
}

/** One traffic rate: its label over the bytes per second. */
@Composable
private fun Rate(label: String, bps: Long) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Text("${bytes(bps)}/s", style = MaterialTheme.typography.titleMedium)
    }
}
