/*
 * Parses a status JSON object into a snapshot and derives display answers from its groups,
 * resolving member names to nested groups by matching names.
 */
package dev.linker.android

import org.json.JSONObject

/** Tunnel status as parsed from a status JSON object. */
data class Status(
    val version: String = "",
    val running: Boolean,
    val mode: String,
    val nodes: Int,
    val groups: List<Group>,
    val nicknames: Map<String, String>,
    val lastError: String?,
) {
    /** The first selector group. */
    val mainGroup: Group? get() = groups.firstOrNull { it.type == "select" }

    /** The member currently carrying the tunnel, following nested groups up to
     *  eight levels deep. */
    val exitNode: String?
        get() {
            val main = mainGroup ?: return null
            main.now?.takeIf { it.isNotEmpty() }?.let { return it }
            // With no live pick, the walk starts from the selected member: a name matching a group
            // moves on to that group's live pick or selection, and a non-group name is the exit.
            // Example: main selects Auto, Auto's now is HK1, and HK1 is no group, so HK1 is
            // returned.
            var current: String? = main.selected
            repeat(8) {
                val g = group(current) ?: return current?.takeIf { it.isNotEmpty() }
                current = g.now?.takeIf { it.isNotEmpty() } ?: g.selected
            }
            // After eight hops the walk stops and returns wherever it reached, so a cycle of
            // groups still ends.
            return current?.takeIf { it.isNotEmpty() }
        }

    private fun group(name: String?): Group? = groups.firstOrNull { it.name == name }

    /** The first member of the main group that is a url-test group. */
    val autoMember: String?
        get() {
            val main = mainGroup ?: return null
            return main.members.firstOrNull { m -> groups.any { it.name == m && it.type == "url-test" } }
        }

    /**
     * Falls back to the raw node name when no nickname exists.
     */
    fun label(node: String): String = nicknames[node] ?: node

    companion object {
        /**
         * Missing keys fall back to defaults: mode becomes rule, nicknames becomes an empty map,
         * and an empty last_error becomes null.
         */
        fun parse(o: JSONObject): Status = Status(
            version = o.optString("version"),
            running = o.optBoolean("running"),
            mode = o.optString("mode", "rule"),
            nodes = o.optInt("nodes"),
            groups = o.optJSONArray("groups").objects().map { Group.parse(it) },
            nicknames = o.optJSONObject("nicknames")?.let { obj ->
                buildMap { obj.keys().forEach { put(it, obj.optString(it)) } }
            }.orEmpty(),
            lastError = o.optString("last_error").ifEmpty { null },
        )
    }
}
