/*
 * Keeps Compose-observable snapshots of engine state, each fetched through a LinkerApi built on
 * the awaited Manager. poll calls refresh every second unless busy is set; refresh reads status
 * first because whether traffic is fetched depends on it, and reloads regions and node data at
 * most every 30 seconds. run and act set busy so polling pauses, clear error, store any failure
 * message and then refresh. Probes go through testWith, which the testing flag limits to one at a
 * time. run also reloads the regions and node data.
 */
package dev.linker.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.linker.linkerkit.Manager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

/**
 * Observable state mirrored from the engine: status, traffic, endpoint delays,
 * regions, subscriptions, overrides and the per-app scope.
 */
class AppState(private val manager: Deferred<Manager>) {
    var status by mutableStateOf<Status?>(null)
        private set
    var traffic by mutableStateOf<Traffic?>(null)
        private set
    var delays by mutableStateOf<Map<String, Delay>>(emptyMap())
        private set
    var busy by mutableStateOf(false)
        private set
    var regions by mutableStateOf<Map<String, Exit>>(emptyMap())
        private set
    // Parsed from the engine's node list.
    var sources by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    // Parsed from the engine's node list.
    var nodeKinds by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    // Set while a delay test runs; another test is skipped meanwhile.
    var testing by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var subscriptions by mutableStateOf<List<Subscription>>(emptyList())
        private set
    var perApp by mutableStateOf(PerApp.Off)
        private set

    // Loaded together with the subscriptions.
    var overrides by mutableStateOf<List<Override>>(emptyList())
        private set

    /**
     * Suspends until the deferred Manager completes, so no call reaches the engine before it
     * exists.
     */
    private suspend fun api() = LinkerApi(manager.await())

    /** Refresh the fast tier every tick; slow-changing catalogue ~30s. */
    private var slowAt = 0L

    /**
     * Each fetch is wrapped on its own, so a failure keeps that field's previous value and doesn't
     * stop the other fetches; errors here never set error.
     */
    suspend fun refresh() {
        val a = api()
        runCatching { a.status() }.onSuccess { status = it }
        // Reads status after the update, so if the status call failed the last known status
        // decides; before any success it is null and traffic is cleared.
        val s = status
        if (s == null || !s.running) {
            traffic = null
        } else {
            runCatching { a.traffic() }.onSuccess { traffic = it }
        }
        runCatching { a.delays() }.onSuccess { delays = it }

        val now = System.currentTimeMillis()
        // slowAt starts at 0, so the first refresh always loads the catalogue; with slowAt 5_000
        // and now 40_000 the gap is 35_000, which exceeds 30_000 and reloads.
        if (now - slowAt > 30_000) {
            slowAt = now
            runCatching { a.regions() }.onSuccess { regions = it }
            runCatching { a.nodes() }.onSuccess { body ->
                sources = parseSources(body)
                nodeKinds = parseNodeKinds(body)
            }
        }
    }

    /** Probe a specific set of endpoints. */
    suspend fun test(names: List<String>) {
        // An empty list returns without probing or reloading delays.
        if (names.isEmpty()) return
        testWith { it.test(names) }
    }

    /** Probe one proxy group. */
    suspend fun testGroup(group: String) =
        testWith { it.testGroup(group) }

    /** Runs one probe at a time, then reloads the delays. */
    private suspend fun testWith(run: suspend (LinkerApi) -> Unit) {
        // A call made while a probe runs returns at once without probing.
        if (testing) return
        testing = true
        val a = api()
        runCatching { run(a) }.onFailure { error = it.message }
        // Delays are reloaded even when the probe failed.
        runCatching { a.delays() }.onSuccess { delays = it }
        testing = false
    }

    suspend fun refreshPerApp() {
        runCatching { api().perApp() }.onSuccess { perApp = it }
    }

    suspend fun refreshSubscriptions() {
        runCatching { api().subscriptions() }.onSuccess { subscriptions = it }
        // Overrides are fetched even if the subscriptions call failed.
        runCatching { api().overrides() }.onSuccess { overrides = it }
    }

    /** Run a mutating action against the engine, then refresh everything. */
    suspend fun <T> run(block: suspend (LinkerApi) -> T): T? {
        // busy makes poll skip its refresh while the block and the reloads below run.
        busy = true
        error = null
        val out = runCatching { block(api()) }
            .onFailure { error = it.message }
            .getOrNull()
        slowAt = 0L
        refresh()
        refreshSubscriptions()
        refreshPerApp()
        busy = false
        // null means the block failed, or that it returned null itself.
        return out
    }

    /**
     * A failure yields an empty list, the same as having no requests.
     */
    suspend fun requests(state: String?, q: String): List<Request> =
        runCatching { api().requests(state, q) }.getOrDefault(emptyList())

    suspend fun rules(): RuleList? = runCatching { api().rules() }.getOrNull()
    suspend fun modules(): List<Module>? = runCatching { api().modules() }.getOrNull()

    /** Poll forever; the caller cancels it. */
    suspend fun poll() {
        while (true) {
            // While busy, the refresh is skipped but the one-second wait still happens.
            if (!busy) refresh()
            delay(1_000)
        }
    }

    /** Perform an action that doesn't render results — refreshes on the way out. */
    suspend fun act(block: suspend (LinkerApi) -> Unit) {
        busy = true
        error = null
        runCatching { block(api()) }.onFailure { error = it.message }
        // Unlike run, only refresh follows, so subscriptions, overrides and perApp are not
        // reloaded.
        refresh()
        busy = false
    }
}
