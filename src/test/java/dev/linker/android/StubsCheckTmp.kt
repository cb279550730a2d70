package dev.linker.android

import android.os.Looper
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StubsCheckTmp {
    companion object { var port = 0; var dir = "" }

    private fun raw(path: String): String = runBlocking { String(app().manager.await().call("GET", path, null).body) }

    @Test fun a_engine() = runBlocking {
        println("filesDir " + app().filesDir)
        dir = app().filesDir.absolutePath
        val open = openPort(); val closed = closedPort()
        val api = api()
        println("status0 " + api.status())
        println("start0 " + runCatching { api.start() })
        println("imported " + api.importNodes(nodeLine("Tokyo 1", open.localPort, "country=JP&city=Tokyo&type=ws") + "\n" + nodeLine("Down", closed)))
        println("config " + VpnState.hasConfig(app()))
        println("test " + api.test(listOf("Tokyo 1", "Down")))
        println("delays " + api.delays())
        println("regions " + api.regions())
        println("nodes " + api.nodes())
        println("status1 " + api.status())
        println("start (no consent) " + runCatching { api.start() })
        grantConsent()
        println("start " + api.start())
        shadowOf(Looper.getMainLooper()).idle()
        val s = api.status()
        println("status2 running=" + s.running + " exit=" + s.exitNode + " err=" + s.lastError)
        port = JSONObject(raw("/v1/settings")).getInt("mixed_port")
        println("settings " + raw("/v1/settings"))
        Socket("127.0.0.1", port).use { c ->
            c.getOutputStream().write("CONNECT 127.0.0.1:${open.localPort} HTTP/1.1\r\n\r\n".toByteArray())
            println("proxy " + c.getInputStream().bufferedReader().readLine())
        }
        Thread.sleep(200)
        println("requests " + api.requests())
        println("select " + api.select("Proxy", "Down"))
        println("select bad " + runCatching { api.select("Nope", "Down") })
        println("subs " + api.subscriptions())
        println("rules " + api.rules())
        println("overrides " + api.overrides())
        println("modules " + api.modules())
        println("perApp " + api.perApp())
        println("traffic " + api.traffic())
        println("stop " + api.stop())
        shadowOf(Looper.getMainLooper()).idle()
        println("status3 running=" + api.status().running)
        println("start again " + api.start())
        shadowOf(Looper.getMainLooper()).idle()
        println("status4 running=" + api.status().running)
        port = JSONObject(raw("/v1/settings")).getInt("mixed_port")
    }

    @Test fun b_reset() {
        println("filesDir " + app().filesDir + " same=" + (app().filesDir.absolutePath == dir))
        println("old port $port reachable=" + runCatching { Socket("127.0.0.1", port).close() }.isSuccess)
        println("status " + runBlocking { api().status() })
    }
}
