/*
 * Lets a widget or tile start, stop, toggle or switch mode without opening the app. It reads the
 * current running state first and uses it to decide whether anything needs doing. Afterwards it
 * saves a fresh status for the widget.
 */
package dev.linker.android

import android.content.Context
import android.net.VpnService
import android.util.Log

/**
 * Run a quick-settings / widget action and refresh the saved widget state.
 * Returns false when starting needs VPN consent that has not been given yet.
 */
object QuickActions {
    private const val TAG = "LinkerQuick"

    const val CONNECT = "connect"
    const val DISCONNECT = "disconnect"
    const val TOGGLE = "toggle"
    const val MODE = "mode:"

    suspend fun run(context: Context, action: String): Boolean {
        val manager = (context.applicationContext as LinkerApplication).manager.await()
        val api = LinkerApi(manager)
        // If the status call fails, the connection is treated as not running.
        val running = runCatching { api.status().running }.getOrDefault(false)
        val wantRunning = action == CONNECT || (action == TOGGLE && !running)
        // VpnService.prepare returns an intent when the user still has to grant consent. In that
        // case nothing is run and nothing is saved.
        if (wantRunning && !running && VpnService.prepare(context) != null) return false

        val error = runCatching<Unit> {
            when {
                action.startsWith(MODE) -> api.setMode(action.removePrefix(MODE))
                wantRunning -> if (!running) api.start()
                action == DISCONNECT || action == TOGGLE -> if (running) api.stop()
            }
        }.exceptionOrNull()
        if (error != null) Log.w(TAG, "$action: ${error.message}")

        // The widget is refreshed even after a failed action. It is left unchanged only if the
        // status call itself fails.
        runCatching { api.status() }.getOrNull()?.let { WidgetState.save(context, it) }
        return true
    }
}
