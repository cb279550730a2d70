/*
 * Turns one override's JSON object into a summary of flags, op counts per kind and warnings. Every
 * field is read with a default: missing text becomes empty, missing counts become zero, and a
 * missing enabled flag reads as true.
 */
package dev.linker.android

import org.json.JSONObject

/** One override summary. */
data class Override(
    val name: String,
    val scope: String,
    val enabled: Boolean,
    val active: Boolean,
    val rules: Int,
    val nodes: Int,
    val groups: Int,
    val warnings: List<OverrideWarning>,
) {
    companion object {
        /** Sum the lengths of the named op-list arrays under [section] ("rules" / "nodes" / "groups"). */
        private fun count(o: JSONObject, section: String, vararg lists: String): Int {
            // A missing section adds zero. A missing list inside a present section also adds zero.
            val s = o.optJSONObject(section) ?: return 0
            return lists.sumOf { s.optJSONArray(it)?.length() ?: 0 }
        }

        fun parse(o: JSONObject): Override {
            // `groups` carries both group op-lists and a `members` map; every members entry counts as one op.
            val membersMap = o.optJSONObject("groups")?.optJSONObject("members")?.length() ?: 0
            return Override(
                name = o.optString("name"),
                scope = o.optString("scope"),
                enabled = o.optBoolean("enabled", true),
                active = o.optBoolean("active"),
                rules = count(o, "rules", "prepend", "append", "delete"),
                nodes = count(o, "nodes", "remove", "patch", "add"),
                groups = membersMap + count(o, "groups", "prepend", "append", "delete"),
                warnings = o.optJSONArray("warnings").objects().map { w ->
                    OverrideWarning(w.optString("code"), w.optString("text"), w.optString("node").ifEmpty { null })
                },
            )
        }
    }
}
