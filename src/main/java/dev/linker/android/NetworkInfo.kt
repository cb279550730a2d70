/*
 * Finds the device's physical, non-VPN network, reports it as a JSON string, and registers a
 * callback that fires on connectivity changes. physical picks the network and snapshotJSON reads
 * its capabilities and link properties. watch matches networks with the same INTERNET plus NOT_VPN
 * request. The callback passes no data, so callers read the snapshot again after each change.
 */
package dev.linker.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import org.json.JSONArray
import org.json.JSONObject

/**
 * Network context for the daemon.
 *
 * - [snapshotJSON] reports the physical (non-VPN) network.
 * - [watch] calls back on any connectivity change.
 */
object NetworkInfo {
    /**
     * Built fresh on each call, and a network matches only when both capabilities hold.
     */
    private fun request(): NetworkRequest =
        NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

    /** The active network if it is not a VPN, else the first non-VPN network with internet. */
    private fun physical(cm: ConnectivityManager): Network? {
        cm.activeNetwork?.let { active ->
            val caps = cm.getNetworkCapabilities(active)
            // Null capabilities also fall through to the scan below.
            if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return active
            }
        }
        // Returns null when no network passes, which snapshotJSON turns into an empty string.
        return cm.allNetworks.firstOrNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@firstOrNull false
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    /**
     * JSON with the physical network's interface, type, addresses and IPv4
     * default gateway; empty when there is no physical network.
     */
    fun snapshotJSON(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = physical(cm) ?: return ""
        val caps = cm.getNetworkCapabilities(network)
        val link = cm.getLinkProperties(network) ?: return ""
        val o = JSONObject()
        link.interfaceName?.let { o.put("interface", it) }
        o.put(
            "type",
            when {
                // Wifi is tested first, so a network with both Wi-Fi and Ethernet transports
                // reports wifi, and null caps give other.
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "wifi"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ethernet"
                else -> "other"
            },
        )
        // Addresses as `<ip>/<prefix>`, without link-local and loopback ones.
        val addrs = JSONArray()
        for (la in link.linkAddresses) {
            val a = la.address
            if (a.isLinkLocalAddress || a.isLoopbackAddress) continue
            val ip = a.hostAddress?.substringBefore('%')
            addrs.put("$ip/${la.prefixLength}")
        }
        // The interface, addrs and gateway keys are left out, not emptied, when there is nothing
        // to report.
        if (addrs.length() > 0) o.put("addrs", addrs)
        // Only the first default route with an IPv4 gateway counts, so IPv6 gateways are never
        // reported.
        link.routes
            .firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway?.hostAddress
            ?.let { o.put("gateway", it) }
        return o.toString()
    }

    /** Calls [changed] on network changes; returns the registered callback. */
    fun watch(context: Context, changed: () -> Unit): ConnectivityManager.NetworkCallback {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = changed()
            override fun onLost(network: Network) = changed()
            // The network argument is ignored, so any change on any matching network triggers the
            // same call.
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = changed()
        }
        // Android 12+ tracks the best matching network; older releases request one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Callbacks on this path run on the main thread.
            cm.registerBestMatchingNetworkCallback(request(), callback, Handler(Looper.getMainLooper()))
        } else {
            cm.requestNetwork(request(), callback)
        }
        // Keep it to pass to unregisterNetworkCallback when watching should stop.
        return callback
    }

}
