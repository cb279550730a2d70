/*
 * Wraps a Linker HTTP-style API exposed through Manager.call in typed suspend functions. Nearly
 * every endpoint goes through the private call helper, which moves work to the IO dispatcher,
 * sends JSON bodies as bytes, turns non-2xx replies into ApiException and hands back the parsed
 * object. Public methods either return that raw JSONObject or pass it to a parser such as
 * Status.parse or parseRequests.
 */
package dev.linker.android

import dev.linker.linkerkit.Manager
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LinkerApi(private val manager: Manager) {

    /**
     * A null body is sent as null rather than as text. ApiException gets the server's "message"
     * (falling back to "HTTP <status>") and its "code", which optString turns into an empty string
     * when absent.
     */
    private suspend fun call(method: String, path: String, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            val r = manager.call(method, path, body?.toString()?.toByteArray())
            // An empty reply becomes an empty object, so bodiless successes such as a stop return
            // {} instead of failing to parse.
            val obj = if (r.body.isEmpty()) JSONObject() else JSONObject(String(r.body))
            if (r.status !in 200..299) {
                throw ApiException(obj.optString("message", "HTTP ${r.status}"), obj.optString("code"))
            }
            obj
        }

    suspend fun status(): Status = Status.parse(call("GET", "/v1/status", null))
    suspend fun traffic(): Traffic = Traffic.parse(call("GET", "/v1/traffic", null))
    suspend fun delays(): Map<String, Delay> = parseDelays(call("GET", "/v1/delays", null))

    suspend fun start(): JSONObject = call("POST", "/v1/core/start", JSONObject())
    /**
     * Unlike start, this posts no body at all.
     */
    suspend fun stop(): JSONObject = call("POST", "/v1/core/stop", null)
    suspend fun setMode(mode: String): JSONObject =
        call("POST", "/v1/mode", JSONObject().put("mode", mode))

    suspend fun select(group: String, member: String): JSONObject =
        call("POST", "/v1/groups/select", JSONObject().put("group", group).put("member", member))

    suspend fun regions(): Map<String, Exit> = parseRegions(call("GET", "/v1/regions", null))

    /** Raw node tree, returned unparsed. */
    suspend fun nodes(): JSONObject = call("GET", "/v1/nodes", null)

    /**
     * Only q is URL-encoded and only when not blank; state is inserted as given, and limit is
     * always appended last. For example, requests("active", "a b") builds
     * /v1/requests?state=active&q=a+b&limit=200.
     */
    suspend fun requests(state: String? = null, q: String? = null, limit: Int = 200): List<Request> {
        val params = mutableListOf<String>()
        if (state != null) params += "state=$state"
        q?.takeIf { it.isNotBlank() }?.let { params += "q=" + URLEncoder.encode(it, "UTF-8") }
        params += "limit=$limit"
        return parseRequests(call("GET", "/v1/requests?" + params.joinToString("&"), null))
    }

    /**
     * A null id closes everything by sending {"all":true}; otherwise it sends {"id":id}.
     */
    suspend fun closeConnection(id: String?): JSONObject =
        call("POST", "/v1/connections/close", if (id != null) JSONObject().put("id", id) else JSONObject().put("all", true))

    /**
     * This endpoint returns a top-level JSON array, so it bypasses call; its errors carry only the
     * status and an empty code.
     */
    suspend fun subscriptions(): List<Subscription> =
        withContext(Dispatchers.IO) {
            val r = manager.call("GET", "/v1/subscriptions", null)
            if (r.status !in 200..299) throw ApiException("HTTP ${r.status}", "")
            parseSubscriptions(JSONArray(String(r.body)))
        }

    /**
     * Every new subscription is created with interval "12h" and update true.
     */
    suspend fun addSubscription(name: String, url: String, group: String): JSONObject =
        call(
            "POST",
            "/v1/subscriptions/add",
            JSONObject()
                .put("name", name)
                .put("url", url)
                .put("group", group)
                .put("interval", "12h")
                .put("update", true),
        )

    /**
     * With null names, the "names" key is left out and the body is {}.
     */
    suspend fun updateSubscriptions(names: List<String>? = null): JSONObject =
        call("POST", "/v1/subscriptions/update", JSONObject().also { o ->
            if (names != null) o.put("names", JSONArray(names))
        })

    suspend fun removeSubscription(name: String): JSONObject =
        call("POST", "/v1/subscriptions/remove", JSONObject().put("names", JSONArray(listOf(name))))

    /** Imports nodes from the given text. Returns how many were imported. */
    suspend fun importNodes(text: String): Int {
        val r = call("POST", "/v1/nodes/import", JSONObject().put("text", text))
        // The count is the length of the "imported" array, and 0 if the key is missing.
        return r.optJSONArray("imported")?.length() ?: 0
    }

    suspend fun perApp(): PerApp = PerApp.fromSettings(call("GET", "/v1/settings", null))
    /**
     * The per-app mode and the app list are nested under "android" and sent with PATCH.
     */
    suspend fun setPerApp(p: PerApp): JSONObject =
        call(
            "PATCH",
            "/v1/settings",
            JSONObject().put("android", JSONObject().put("per_app", p.mode).put("apps", JSONArray(p.apps))),
        )

    suspend fun test(names: List<String>): JSONObject =
        call("POST", "/v1/test", JSONObject().put("names", JSONArray(names)))

    /** Measures the whole group in one batched call (POST /v1/test {group}). */
    suspend fun testGroup(group: String): JSONObject =
        call("POST", "/v1/test", JSONObject().put("group", group))

    suspend fun rules(): RuleList = parseRuleList(call("GET", "/v1/rules", null))
    suspend fun overrides(): List<Override> = parseOverrides(call("GET", "/v1/overrides", null))
    suspend fun modules(): List<Module> = parseModules(call("GET", "/v1/modules", null))
}
