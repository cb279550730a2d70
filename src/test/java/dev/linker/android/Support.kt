/*
 * Shared test support: ports on 127.0.0.1 that node lines point at, profiles written before launch,
 * the VPN consent, the app's own API over the application's manager, string lookups and waiting for
 * text on the Compose screen.
 */
package dev.linker.android

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLEncoder
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.shadows.ShadowVpnService

/** A server on 127.0.0.1 that accepts connections and keeps them open until it is closed. */
fun openPort(): ServerSocket = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { s ->
    thread(isDaemon = true) { while (!s.isClosed) runCatching { s.accept() } }
}

/** A port on 127.0.0.1 that nothing listens on. */
fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

/** A share-link node line for the daemon stand-in, pointing at 127.0.0.1:[port]. */
fun nodeLine(name: String, port: Int, params: String = ""): String =
    "vless://u@127.0.0.1:$port" + (if (params.isEmpty()) "" else "?$params") + "#" +
        URLEncoder.encode(name, "UTF-8").replace("+", "%20")

fun app(): LinkerApplication = ApplicationProvider.getApplicationContext()

/** The app's own API over the application's manager. */
fun api(): LinkerApi = runBlocking { LinkerApi(app().manager.await()) }

/** Writes the profile named after the running test to tunnel.json; outer to the app's rule, before the app reads it. */
fun profiles(vararg byTest: Pair<String, JSONObject>) = object : TestWatcher() {
    override fun starting(d: Description) {
        mapOf(*byTest)[d.methodName]?.let { File(app().filesDir, "tunnel.json").writeText(it.toString()) }
    }
}

/** The user has given VPN consent: VpnService.prepare answers null from now on. */
fun grantConsent() = ShadowVpnService.setPrepareResult(null)

fun str(id: Int, vararg args: Any): String = app().getString(id, *args)

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
