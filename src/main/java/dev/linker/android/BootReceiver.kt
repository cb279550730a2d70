/*
 * Filters for boot and package-replaced broadcasts, picks the first reason not to reconnect, and
 * otherwise starts LinkerVpnService as a foreground service with a START action.
 */
package dev.linker.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * At boot/update, bring the tunnel back iff it was wanted, "connect on boot" is on,
 * a config exists and the VPN consent is already granted ([VpnService.prepare]);
 * otherwise it only logs why it stays off.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED &&
            intent.action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        // Checks run in this order and the first failure wins, so with connect-on-boot off the log
        // says "off" even when no config exists.
        val reason = when {
            !VpnState.startOnBoot(context) -> "off"
            !VpnState.wanted(context) -> "was not connected"
            !VpnState.hasConfig(context) -> "no config"
            // A non-null intent means the consent dialog would be needed, which a receiver cannot
            // show, so the start is skipped.
            VpnService.prepare(context) != null -> "no VPN permission"
            else -> null
        }
        if (reason != null) {
            Log.i(TAG, "${intent.action}: not connecting ($reason)")
            return
        }
        Log.i(TAG, "${intent.action}: connecting")
        ContextCompat.startForegroundService(
            context,
            Intent(context, LinkerVpnService::class.java)
                .setAction(LinkerVpnService.ACTION_START)
                .putExtra(LinkerVpnService.EXTRA_BACKGROUND, true),
        )
    }

    companion object {
        private const val TAG = "LinkerBoot"
    }
}
