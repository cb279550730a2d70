/*
 * Renders a settings block with a start-on-boot switch and an always-on VPN status line, plus a
 * button to the system VPN settings. The boot flag is read once from VpnState into local state and
 * written back through VpnState on every toggle, so the switch and the stored value change
 * together. The always-on status lives in nullable state that a resume effect fills only while
 * AppState reports the tunnel running, and clears otherwise.
 */
package dev.linker.android.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import dev.linker.android.AppState
import dev.linker.android.LinkerVpnService
import dev.linker.android.R
import dev.linker.android.VpnState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Auto-connect controls:
 *  - start on boot: a stored flag toggled by the switch row;
 *  - always-on VPN: shows the current system state while the tunnel is
 *    running and links to the system VPN settings page.
 */
@Composable
fun AutoConnectSection(state: AppState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember reads the stored flag only on first composition, so a change made elsewhere is not
    // shown until the section is recreated.
    var startOnBoot by remember { mutableStateOf(VpnState.startOnBoot(ctx)) }
    // Null means not running or not yet read, and the status line below is skipped while it is
    // null.
    var system by remember { mutableStateOf<VpnState.System?>(null) }
    // A null status counts as not running.
    val running = state.status?.running == true
    // Keyed on running, so the effect restarts when the tunnel starts or stops, as well as on
    // every resume.
    LifecycleResumeEffect(running) {
        // While the tunnel is up, ask the service for a state refresh, wait
        // briefly, then re-read the system lines.  Cancelled on pause or
        // when the section leaves composition.
        val job = scope.launch {
            if (running) {
                // runCatching keeps a failed startService from cancelling the coroutine, so the
                // system state is still read after the delay.
                runCatching {
                    ctx.startService(
                        Intent(ctx, LinkerVpnService::class.java)
                            .setAction(LinkerVpnService.ACTION_STATE),
                    )
                }
                // A fixed wait, not a completion signal, so a slower service may leave the old
                // state shown until the next resume.
                delay(500)
            }
            // Resetting to null when stopped keeps a stale status line from lingering.
            system = if (running) VpnState.system(ctx) else null
        }
        onPauseOrDispose { job.cancel() }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The whole row handles the toggle. The Switch below has a null onCheckedChange, so
        // tapping the text or the switch flips the flag through one handler and is announced as a
        // single switch.
        Row(
            modifier =
                Modifier.toggleable(
                    value = startOnBoot,
                    role = Role.Switch,
                    onValueChange = {
                        startOnBoot = it
                        VpnState.setStartOnBoot(ctx, it)
                    },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text the remaining width, which pushes the switch to the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.auto_start), style = MaterialTheme.typography.bodyLarge)
                Text(
                    stringResource(R.string.auto_start_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(12.dp))
            Switch(checked = startOnBoot, onCheckedChange = null)
        }
        Text(
            stringResource(R.string.always_on_title),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            stringResource(R.string.always_on_body),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        system?.let { sys ->
            Text(
                stringResource(
                    when {
                        // Lockdown is tested first, so it wins when both flags are set:
                        // lockdown=true with alwaysOn=true shows the lockdown string.
                        sys.lockdown -> R.string.always_on_lockdown
                        sys.alwaysOn -> R.string.always_on_on
                        else -> R.string.always_on_off
                    },
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Shown whether or not the tunnel runs, so always-on can be set up before connecting.
        OutlinedButton(
            onClick = {
                // Failures to open the settings screen are ignored.
                runCatching { ctx.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
            },
        ) { Text(stringResource(R.string.open_vpn_settings)) }
    }
}
