/*
 * Registers the two notification channels when the process starts and creates the daemon manager
 * lazily on a background scope. The first read of `manager` starts newManager on the IO
 * dispatcher. Later reads get the same Deferred, so callers await it. Once the manager exists, it
 * is told about every network change.
 */
package dev.linker.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.SystemClock
import android.util.Log
import dev.linker.linkerkit.Linkerkit
import dev.linker.linkerkit.Manager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class LinkerApplication : Application() {
    // Process-lived scope in which the manager is started.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * lazy is synchronized by default, so concurrent first reads still start only one manager.
     */
    val manager: Deferred<Manager> by lazy {
        scope.async {
            val start = SystemClock.elapsedRealtime()
            val m = Linkerkit.newManager(filesDir.absolutePath, LinkerHost(this@LinkerApplication))
            Log.i(TAG, "daemon ready in ${SystemClock.elapsedRealtime() - start} ms")
            // Tell the daemon whenever the network changes.
            NetworkInfo.watch(this@LinkerApplication) { m.networkChanged() }
            m
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before any notification is posted on them. Re-registering an
        // existing id on each launch leaves the user's settings for it in place.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_VPN, getString(R.string.channel_vpn), NotificationManager.IMPORTANCE_LOW),
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ALERTS, getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    companion object {
        const val CHANNEL_VPN = "vpn"
        const val CHANNEL_ALERTS = "alerts"
        private const val TAG = "Linker"
    }
}
