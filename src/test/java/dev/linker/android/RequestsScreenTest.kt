/*
 * Exercises the Requests tab with real traffic. tunnelOn imports a line, starts the tunnel through
 * the API and opens the tab. connect then writes raw HTTP CONNECT requests to the engine's mixed
 * port, so actual connections appear in the list. server is the reachable destination and
 * closedPort() the refused one, which gives one live and one failed entry to filter, close and
 * inspect. Sockets stay in a list for the test's lifetime so they remain open. RequestsRulesTest
 * checks parseRequests and the formatting helpers without the UI.
 */
package dev.linker.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.linker.android.ui.bytes
import dev.linker.android.ui.reasonText
import dev.linker.android.ui.shortDuration
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Requests tab through MainActivity, with connections made through the engine's mixed port. */
@RunWith(RobolectricTestRunner::class)
class RequestsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Opened when the test instance is built. Its local port is the destination that accepts
     * connections.
     */
    private val server = openPort()
    private val sockets = mutableListOf<Socket>()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Waits until no node carries the exact text, failing after ten seconds.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Imports a line, turns the tunnel on through the app's API and opens the Requests tab. */
    private fun tunnelOn() {
        tap(str(R.string.nav_requests))
        // The off-state empty text is awaited before consent, so seeing the on-state text later
        // shows the start changed the tab.
        rule.waitForText(str(R.string.req_empty_off))
        grantConsent()
        runBlocking { api().importNodes(nodeLine("Tokyo", server.localPort)); api().start() }
        rule.waitForText(str(R.string.req_empty_on))
    }

    /** A CONNECT to [host]:[port] through the mixed port, answered and left open (kept from the GC's close). */
    private fun connect(host: String, port: Int): Socket {
        // The mixed port is read from the engine's settings at call time rather than fixed.
        val settings = runBlocking { app().manager.await().call("GET", "/v1/settings", null) }
        val s = Socket(InetAddress.getLoopbackAddress(), JSONObject(String(settings.body)).getInt("mixed_port"))
        // The request line and a payload go out in one write. The read blocks until the proxy
        // sends something back, so the connection has been handled before connect returns.
        s.getOutputStream().write("CONNECT $host:$port HTTP/1.1\r\n\r\nhello".toByteArray())
        s.getInputStream().read(ByteArray(64))
        return s.also { sockets += it }
    }

    /**
     * Counts the API's active requests; polled while connections are being closed.
     */
    private fun active() = runBlocking { api().requests("active") }.size

    @Test
    fun watchConnections() {
        tunnelOn()
        connect("localhost", server.localPort)
        val closed = closedPort()
        // A CONNECT to a closed port yields a failed entry shown with the conn_refused text.
        connect("127.0.0.1", closed)
        val open = "localhost:${server.localPort}"
        val failed = "127.0.0.1:$closed"
        rule.waitForText(open)
        rule.waitForText(failed)
        rule.waitForText(str(R.string.conn_refused))

        // The Active filter hides the failed entry. The close filter then shows the failed one and
        // drops the open one.
        tap(str(R.string.req_active))
        gone(failed)
        tap(str(R.string.close))
        rule.waitForText(failed)
        gone(open)
        tap(str(R.string.all))
        // The search matches host text, so localhost keeps the open entry and drops the failed
        // one. A query matching nothing shows req_no_match.
        rule.onNodeWithContentDescription(str(R.string.req_filter)).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("localhost")
        rule.waitForText(open)
        gone(failed)
        rule.onNode(hasSetTextAction()).performTextReplacement("nowhere")
        rule.waitForText(str(R.string.req_no_match))

        // Clearing the search brings both entries back. Tapping the failed one opens its details.
        rule.onNodeWithContentDescription(str(R.string.clear_search)).performClick()
        rule.waitForText(failed)
        tap(failed)
        rule.waitForText(str(R.string.req_details))
        // req_closed_after is formatted with an empty argument and matched as a substring, so only
        // its fixed words are checked.
        rule.onNodeWithText(str(R.string.req_closed_after, ""), substring = true).assertExists()
    }

    @Test
    fun closeConnections() {
        tunnelOn()
        val one = connect("localhost", server.localPort)
        // Two live connections to the same server, so closing one leaves the active count at 1.
        connect("127.0.0.1", server.localPort)
        rule.waitForText(str(R.string.req_close_all))
        rule.waitForText("localhost:${server.localPort}")
        tap("localhost:${server.localPort}")
        rule.waitForText(str(R.string.req_open_for, ""))
        // The sheet opens half-way on the small default screen: the button below the fold is clicked by its action.
        rule.onNodeWithText(str(R.string.req_close)).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) { active() == 1 }
        // The timeout keeps the read from hanging forever. A read of -1 means the proxy closed the
        // client socket.
        one.soTimeout = 10_000
        assertEquals(-1, one.getInputStream().read())

        // Close all brings the active count to 0 and hides its own button.
        tap(str(R.string.req_close_all))
        rule.waitUntil(10_000) { active() == 0 }
        gone(str(R.string.req_close_all))
    }
}

/** The rules the Requests tab rests on. */
class RequestsRulesTest {
    @Test
    fun requestsAndTheirWords() {
        val r = parseRequests(JSONObject("""{"requests":[
            {"id":"1","dest_ip":"1.2.3.4","dest_port":"443","chain":["Proxy","Tokyo"],"process":"com.example.app","active":true},
            {"id":"2","host":"a.com","chain":["Proxy","DIRECT"],"process":"/usr/bin/curl","app":"curl","error_code":"conn.dns"},
            {"id":"3","host":"b.com","chain":["Tokyo"],"via":"direct"},{"id":"4","host":"c.com"}]}"""))
        // With no host, target joins dest_ip and dest_port.
        assertEquals("1.2.3.4:443", r[0].target)
        // line takes the last chain entry, here Tokyo. A chain ending in DIRECT, a via of direct,
        // or no chain all give null, as r[1] to r[3] show.
        assertEquals("Tokyo", r[0].line)
        // The process becomes pkg when it is a package name. A path such as /usr/bin/curl gives
        // null.
        assertEquals("com.example.app", r[0].pkg)
        assertEquals(listOf("a.com", null, null, null), listOf(r[1].target, r[1].line, r[1].pkg, r[1].end))
        assertNull(r[2].line)
        assertNull(r[3].line)
        // conn.rejected has no text of its own and maps to conn_failed; a null code maps to null.
        assertEquals(
            listOf(null, R.string.conn_dns, R.string.conn_refused, R.string.conn_failed),
            listOf(null, "conn.dns", "conn.refused", "conn.rejected").map(::reasonText),
        )
        // Negative durations clamp to 0s. 125 s gives 2m 5s, and 3725 s gives 1h 2m, with seconds
        // dropped once hours show.
        assertEquals(listOf("0s", "59s", "2m 5s", "1h 2m"), listOf(-5L, 59, 125, 3725).map { shortDuration(Duration.ofSeconds(it)) })
        // Units step by 1000: 1,536,000 is 1.5 MB and 2,000,000,000 shows two decimals. Commas
        // become dots so a locale's decimal comma still matches.
        assertEquals(listOf("999 B", "1.0 KB", "1.5 MB", "2.00 GB"),
            listOf(999L, 1000, 1_536_000, 2_000_000_000).map { bytes(it).replace(',', '.') })
    }
}
