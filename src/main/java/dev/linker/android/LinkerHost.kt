/*
 * Turns the daemon's Host callbacks into Intents for LinkerVpnService and answers network queries
 * with a JSON snapshot.
 */
package dev.linker.android

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import dev.linker.linkerkit.Host

// Callbacks the daemon makes into the app.
class LinkerHost(private val context: Context) : Host {
    override fun startVPN() {
        // prepare returns null only when VPN consent is already granted. Otherwise check throws
        // IllegalStateException with this message, and the service is never started.
        check(VpnService.prepare(context) == null) { context.getString(R.string.vpn_permission_denied) }
        ContextCompat.startForegroundService(
            context,
            Intent(context, LinkerVpnService::class.java).setAction(LinkerVpnService.ACTION_START),
        )
    }

    override fun stopVPN() {
        // Stopping is sent as an action through startService, so the service handles it like any
        // other command.
        context.startService(
            Intent(context, LinkerVpnService::class.java).setAction(LinkerVpnService.ACTION_STOP),
        )
    }

    override fun networkJSON(): String = NetworkInfo.snapshotJSON(context)
}
