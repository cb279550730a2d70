/*
 * Runs the linkerkit tunnel as a foreground VPN service. Start, stop and state-refresh intents
 * arrive through onStartCommand, which calls start or stop. A successful start keeps the core's
 * Tunnel in a field. The core then calls back through CorePlatform to build the TUN from JSON
 * options, protect its own sockets, look up connection owners and follow the default physical
 * network. The tunnel, TUN descriptor and network callback are shared fields. Teardown closes the
 * tunnel before the TUN, and persisted VpnState and WidgetState flags follow each transition.
 */
package dev.linker.android

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.ServiceCompat

import dev.linker.linkerkit.InterfaceListener
import dev.linker.linkerkit.Linkerkit
import dev.linker.linkerkit.Platform
import dev.linker.linkerkit.Tunnel

import java.net.InetAddress
import java.net.InetSocketAddress

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Android side of the tunnel: owns the foreground service, its notifications and the TUN fd.
 *
 * [start] hands the `linkerkit` core the files directory and a [CorePlatform], which bridges back
 * into opening the TUN, protecting sockets and watching the default network.
 */
class LinkerVpnService : VpnService() {

    /**
     * Non-null exactly while the core tunnel is up. start uses it to choose between a reload and a
     * fresh start, and ACTION_STATE uses it to decide whether to stay alive.
     */
    private var tunnel: Tunnel? = null
    /**
     * Set only by openTun and released by closeTun. The int handed to the core is this
     * descriptor's fd, so closing it here ends the core's TUN.
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Holds the callback registered by startDefaultInterfaceMonitor so that
     * closeDefaultInterfaceMonitor can unregister it.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * STOP returns START_NOT_STICKY so the system does not revive a service the user stopped.
     * Every other path returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                // forget = true clears the persisted wish to be connected, so a later background
                // start does not treat the tunnel as wanted.
                stop(forget = true, warnLockdown = true)
                return START_NOT_STICKY
            }
            ACTION_STATE -> {
                // Refresh the saved always-on / lockdown state if running, else stop.
                if (tunnel != null) saveSystemState() else stopSelf()
                return START_STICKY
            }
        }
        // Only an explicit START may ask for a foreground start; anything else (e.g. a restart
        // with a null intent) counts as a background start.
        val background = if (intent?.action == ACTION_START) {
            // A START without the extra counts as a foreground start. Against a running tunnel
            // that causes a reload.
            intent.getBooleanExtra(EXTRA_BACKGROUND, false)
        } else {
            // A sticky restart passes a null intent and lands here. A failure then posts a notice
            // instead of failing silently.
            true
        }
        start(background)
        return START_STICKY
    }

    /**
     * Brings the tunnel up, or reloads a running one unless [background] is set. Without a config
     * a setup notice is posted and the service stops; a failed background start posts a notice too.
     */
    private fun start(background: Boolean) {
        Log.i(TAG, "start (running: ${tunnel != null}, background: $background)")
        // Called before any early return, so every start path satisfies the foreground requirement
        // of startForegroundService. Failing paths remove the notification again in stop.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(), foregroundType())
        // Drops any earlier setup, failed or lockdown notice, because a new attempt is under way.
        getSystemService(NotificationManager::class.java).cancel(NOTICE_ID)
        tunnel?.let {
            // Example: a background START while running skips the reload and only refreshes the
            // saved always-on state.
            if (!background) it.reload()
            saveSystemState()
            return
        }
        // With no config, a setup notice without a Connect action is posted. The wanted flag is
        // left as it was.
        if (!VpnState.hasConfig(this)) {
            Log.w(TAG, "start: no config yet")
            notice(R.string.vpn_notice_setup, connect = false)
            stop(forget = false, warnLockdown = false)
            return
        }
        try {
            // The core receives the files directory path and a new CorePlatform, through which it
            // opens the TUN and protects sockets.
            tunnel = Linkerkit.startTunnel(filesDir.absolutePath, CorePlatform())
            // The wanted and running flags are set only after startTunnel returns without
            // throwing.
            VpnState.setWanted(this, true)
            WidgetState.setRunning(this, true)
            saveSystemState()
        } catch (error: Exception) {
            Log.e(TAG, "start: ${error.message}")
            // A failed foreground start is only logged. A background one posts a notice whose
            // Connect action sends another background START.
            if (background) notice(R.string.vpn_notice_failed, connect = true)
            stop(forget = false, warnLockdown = false)
        }
    }

    /**
     * Closes the tunnel and the TUN, removes the foreground notification and stops the service.
     * [forget] also clears the wish to be connected; [warnLockdown] posts a notice if lockdown is on.
     */
    private fun stop(forget: Boolean, warnLockdown: Boolean) {
        // Read before teardown, because isLockdownEnabled exists only from API Q and the notice at
        // the end depends on it.
        val lockDown = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isLockdownEnabled
        Log.i(TAG, "stop (lockdown: $lockDown)")
        if (forget) VpnState.setWanted(this, false)
        VpnState.setSystem(this, null)
        try {
            // A close failure is logged and swallowed so that the TUN, the widget state and the
            // foreground notification are still cleaned up.
            tunnel?.close()
        } catch (error: Exception) {
            Log.e(TAG, "stop: ${error.message}")
        }
        tunnel = null
        closeTun()
        WidgetState.setRunning(this, false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Under lockdown traffic is blocked while disconnected; tell the user and offer to reconnect.
        if (warnLockdown && lockDown) notice(R.string.vpn_notice_lockdown, connect = true)
        stopSelf()
    }

    /** Another VPN took over, or the user revoked ours. Treat it as user-initiated: stay stopped. */
    override fun onRevoke() = stop(forget = true, warnLockdown = false)

    override fun onDestroy() {
        // Unlike stop, this leaves the wanted and widget flags alone and ignores close errors
        // silently.
        runCatching { tunnel?.close() }
        tunnel = null
        VpnState.setSystem(this, null)
        closeTun()
        super.onDestroy()
    }

    /** Records the live always-on / lockdown state (meaningless pre-Q). */
    private fun saveSystemState() {
        // On Q and above this stores System(isAlwaysOn, isLockdownEnabled). Below Q it stores
        // null, the same value stop writes.
        VpnState.setSystem(this,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VpnState.System(isAlwaysOn, isLockdownEnabled)
            } else {
                null
            })
    }

    /**
     * Posts a dismissable notice with [text].
     * [connect]: also offer a "Connect" action that starts the tunnel again in the background.
     */
    private fun notice(text: Int, connect: Boolean) {
        // Uses request code NOTICE_ID, while the Connect action uses NOTICE_ID + 1, so the two
        // PendingIntents stay distinct.
        val open = PendingIntent.getActivity(
            this, NOTICE_ID,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Posts on the "alerts" channel, separate from the "vpn" channel of the ongoing
        // notification.
        val builder = Notification.Builder(this, LinkerApplication.CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_linker)
            .setContentTitle(getString(R.string.vpn_notice_title))
            .setContentText(getString(text))
            .setStyle(Notification.BigTextStyle().bigText(getString(text)))
            .setContentIntent(open)
            .setAutoCancel(true)
        // getForegroundService is used because the START path calls startForeground at once.
        if (connect) builder.addAction(
            Notification.Action.Builder(
                null, getString(R.string.connect),
                PendingIntent.getForegroundService(
                    this, NOTICE_ID + 1,
                    Intent(this, LinkerVpnService::class.java).setAction(ACTION_START)
                        .putExtra(EXTRA_BACKGROUND, true),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            ).build(),
        )
        // Every notice shares NOTICE_ID, so a new one replaces the last, and start cancels it by
        // the same id.
        getSystemService(NotificationManager::class.java).notify(NOTICE_ID, builder.build())
    }

    /**
     * Close errors are ignored and the field is cleared, so repeated calls do nothing.
     */
    private fun closeTun() {
        runCatching { tunFd?.close() }
        tunFd = null
    }

    /**
     * From API 34 the foreground type SYSTEM_EXEMPTED is passed. On older versions the type is 0.
     */
    private fun foregroundType(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
    } else {
        0
    }

    /**
     * The ongoing notification uses request codes 0 (open app) and 1 (Disconnect), distinct from
     * the notice codes 2 and 3. Disconnect sends ACTION_STOP to this service.
     */
    private fun notification(): Notification =
        Notification.Builder(this, LinkerApplication.CHANNEL_VPN)
            .setSmallIcon(R.drawable.ic_linker)
            .setContentTitle(getString(R.string.connected))
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    null, getString(R.string.disconnect),
                    PendingIntent.getService(
                        this, 1,
                        Intent(this, LinkerVpnService::class.java).setAction(ACTION_STOP),
                        PendingIntent.FLAG_IMMUTABLE,
                    ),
                ).build(),
            )
            .build()

    /** The native half the core asks of Android. Each call bridges into this service's fields/helpers. */
    inner class CorePlatform : Platform {
        /** Converts the core's options into a TUN (per-app lists honored) and returns the fd. */
        override fun openTun(optionsJSON: String): Int {
            // Reads mtu, address and route arrays, auto_route, dns_servers and the package lists.
            // Missing keys read as 0, false or an empty list.
            val options = JSONObject(optionsJSON)
            val builder = Builder().setSession(getString(R.string.app_name))
            // optInt gives 0 for a missing mtu, and takeIf drops it, so the builder keeps its
            // default MTU.
            options.optInt("mtu").takeIf { it > 0 }?.let { builder.setMtu(it) }
            // hasV6 is true when at least one inet6_address entry was added. It gates the IPv6
            // default route below.
            val hasV6 = addPrefixes(options.optJSONArray("inet6_address")) { a, p -> builder.addAddress(a, p) }
            addPrefixes(options.optJSONArray("inet4_address")) { a, p -> builder.addAddress(a, p) }
            // Routes are only added in auto_route mode; without explicit routes the whole address
            // family is routed, IPv6 only when the tunnel has an IPv6 address.
            if (options.optBoolean("auto_route")) {
                if (!addPrefixes(options.optJSONArray("inet4_routes")) { a, p -> builder.addRoute(a, p) }) {
                    builder.addRoute("0.0.0.0", 0)
                }
                // Without an IPv6 address, no IPv6 routes are added even if inet6_routes lists
                // some.
                if (hasV6 && !addPrefixes(options.optJSONArray("inet6_routes")) { a, p ->
                        builder.addRoute(
                            a,
                            p
                        )
                    }) {
                    builder.addRoute("::", 0)
                }
                // excludeRoute and IpPrefix exist only from API 33, so exclusions are silently
                // skipped on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    for (key in listOf("inet4_route_excludes", "inet6_route_excludes")) {
                        addPrefixes(options.optJSONArray(key)) { a, p ->
                            builder.excludeRoute(IpPrefix(InetAddress.getByName(a), p))
                        }
                    }
                }
            }
            for (server in strings(options.optJSONArray("dns_servers"))) {
                builder.addDnsServer(server)
            }
            // A non-empty allow-list always includes this app; this app is never excluded.
            val include = strings(options.optJSONArray("include_packages"))
                .let { if (it.isNotEmpty()) it + packageName else it }
                .distinct()
            // List minus removes every occurrence of packageName, so this app is never excluded.
            val exclude = strings(options.optJSONArray("exclude_packages")) - packageName
            var included = 0
            // Unknown packages are logged and skipped. included counts only packages the builder
            // accepted.
            include.forEach {
                try { builder.addAllowedApplication(it); included++ } catch (_: PackageManager.NameNotFoundException) {
                    Log.w(
                        TAG,
                        "per-app VPN: no app $it"
                    )
                }
            }
            // The builder does not allow allowed and disallowed apps together, so exclusions apply
            // only when there is no allow-list.
            if (include.isEmpty()) {
                exclude.forEach {
                    try { builder.addDisallowedApplication(it) } catch (_: PackageManager.NameNotFoundException) {
                        Log.w(
                            TAG,
                            "per-app VPN: no app $it"
                        )
                    }
                }
            }
            // The exclude count is the requested list size, not the number the builder accepted,
            // and it shows 0 when an allow-list is in use.
            Log.i(
                TAG,
                "tun: mtu ${options.optInt("mtu")}, include $included app(s), exclude ${if (include.isEmpty()) exclude.size else 0} app(s)"
            )
            // Non-blocking reads and writes on the TUN fd.
            builder.setBlocking(false)
            // Report the tunnel itself as unmetered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
            // establish returns null when the VPN is not prepared for this app, which is reported
            // to the core as an exception.
            val fd = builder.establish()
                ?: throw IllegalStateException(getString(R.string.vpn_permission_denied))
            // A second openTun (reload) gets a fresh fd; close the old one first.
            closeTun()
            tunFd = fd
            return fd.fd
        }

        /** Keeps the core's own sockets off the tunnel so they reach the real network. */
        override fun protect(fd: Int) {
            // VpnService.protect returns false on failure, which the core sees as an exception.
            if (!this@LinkerVpnService.protect(fd)) throw IllegalStateException("protect($fd) failed")
        }

        /** Connection owner lookup needs Android 10. */
        override fun findsConnectionOwners(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

        override fun connectionOwnerJSON(
            ipProtocol: Int, srcAddr: String, srcPort: Int,
            dstAddr: String, dstPort: Int,
        ): String {
            // getConnectionOwnerUid exists only from Q, matching findsConnectionOwners.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw UnsupportedOperationException("needs Android 10")
            val manager = getSystemService(ConnectivityManager::class.java)
            val uid = manager.getConnectionOwnerUid(
                ipProtocol,
                InetSocketAddress(InetAddress.getByName(srcAddr), srcPort),
                InetSocketAddress(InetAddress.getByName(dstAddr), dstPort),
            )
            // A negative uid means the system found no owning socket.
            if (uid < 0) throw IllegalStateException("no owner")
            // A shared uid can map to several packages. A null lookup becomes an empty array,
            // giving e.g. {"uid":10123,"package_names":[]}.
            val names = packageManager.getPackagesForUid(uid)?.toList() ?: emptyList()
            return JSONObject().put("uid", uid).put("package_names", JSONArray(names)).toString()
        }

        /** Registers Android's default-network callback and forwards it to the core's InterfaceListener. */
        override fun startDefaultInterfaceMonitor(listener: InterfaceListener) {
            // name and metered are captured by the callback below and shared across its events.
            val manager = getSystemService(ConnectivityManager::class.java)
            var name = ""
            var metered = false
            val callback = object : ConnectivityManager.NetworkCallback() {
                // Capabilities may arrive before link properties, so only forward a known name.
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                    name = lp.interfaceName ?: ""
                    listener.updateDNSServers(dnsJSON(lp))
                    // The third argument is always false.
                    listener.updateDefaultInterface(name, metered, false)
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                    // Example: capabilities arriving before any link properties leave name empty
                    // and are not forwarded. The next onLinkPropertiesChanged sends the stored
                    // metered value.
                    if (name != "") listener.updateDefaultInterface(name, metered, false)
                }

                override fun onLost(network: Network) {
                    // Clearing name also holds back capability updates until new link properties
                    // arrive.
                    name = ""
                    listener.updateDNSServers("[]")
                    listener.updateDefaultInterface("", false, false)
                }
            }
            // Seed the DNS servers from the current physical network before the callback fires.
            physicalNetwork(manager)?.let { net ->
                manager.getLinkProperties(net)?.let { listener.updateDNSServers(dnsJSON(it)) }
            }
            // NOT_VPN keeps this service's own tunnel from being chosen as the default network.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            // On S and above the callback follows the best matching network and runs on the main
            // thread. Earlier versions file a network request with the same capabilities.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.registerBestMatchingNetworkCallback(request, callback, Handler(Looper.getMainLooper()))
            } else {
                manager.requestNetwork(request, callback)
            }
            // Only this one callback is stored, so closeDefaultInterfaceMonitor unregisters
            // whichever registration came last.
            networkCallback = callback
        }

        /** The first network with internet that is not a VPN. */
        private fun physicalNetwork(cm: ConnectivityManager): Network? =
            cm.allNetworks.firstNotNullOfOrNull { net ->
                cm.getNetworkCapabilities(net)?.takeIf {
                    // Returns the first network in allNetworks order that has both capabilities,
                    // or null if none does.
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                }?.let { net }
            }

        /** A link's DNS resolvers as the JSON-array string the core expects. */
        fun dnsJSON(lp: LinkProperties): String =
            JSONArray(lp.dnsServers.mapNotNull { it.hostAddress }).toString()

        override fun closeDefaultInterfaceMonitor(listener: InterfaceListener) {
            // Unregisters the stored callback, if any, and clears it so a repeat call does
            // nothing.
            networkCallback?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
            networkCallback = null
        }

        /** No Wi-Fi info is reported. */
        override fun wiFiJSON(): String = ""

        // Tells the core to call protect on its sockets.
        override fun protectsSockets(): Boolean = true

        // Returns false to the core for includeAllNetworks.
        override fun includeAllNetworks(): Boolean = false
    }

    companion object {
        private const val TAG = "LinkerVpn"

        /** Reads a JSON array of strings; a missing array reads as empty. */
        private fun strings(a: JSONArray?): List<String> = if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }

        /** Walks a JSON array of "addr/prefix" strings into add(addr, prefix) calls; false if empty. */
        private fun addPrefixes(a: JSONArray?, add: (String, Int) -> Unit): Boolean =
            strings(a).also {
                for (p in it) {
                    // Splits at the last slash, so "fd00::2/128" gives add("fd00::2", 128).
                    val slash = p.lastIndexOf('/')
                    add(p.substring(0, slash), p.substring(slash + 1).toInt())
                }
            }.isNotEmpty()

        /**
         * Intent actions handled by onStartCommand. STATE only refreshes saved state or stops an
         * idle service.
         */
        const val ACTION_START = "dev.linker.android.START"
        const val ACTION_STOP = "dev.linker.android.STOP"
        const val ACTION_STATE = "dev.linker.android.STATE"

        /** Extra on [ACTION_START]: a background start, which doesn't reload a running tunnel. */
        const val EXTRA_BACKGROUND = "background"

        /**
         * NOTIFICATION_ID is the ongoing foreground notification. NOTICE_ID serves dismissable
         * notices and, plus one, the Connect request code.
         */
        private const val NOTIFICATION_ID = 1
        private const val NOTICE_ID = 2
    }
}
