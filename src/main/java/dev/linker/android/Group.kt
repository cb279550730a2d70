/*
 * Reads a policy group from a JSONObject through Group.parse, handing each scores entry to
 * MemberScore.parse and the last_switch object to GroupSwitch.parse.
 */
package dev.linker.android

import org.json.JSONObject

/** A policy group, parsed from JSON. */
data class Group(
    val name: String,
    val type: String,
    val members: List<String>,
    val selected: String,
    val now: String?,
    val strategy: String? = null,
    val unhealthy: Map<String, String> = emptyMap(),
    /** Member scores; null when the JSON has no `scores`. */
    val scores: Map<String, MemberScore>? = null,
    /** The latest switch within the group; null when the JSON has no `last_switch`. */
    val lastSwitch: GroupSwitch? = null,
) {
    companion object {
        /**
         * Absent string keys read as empty text; now and strategy turn empty into null, unhealthy
         * falls back to an empty map, while scores and lastSwitch stay null when absent, and a
         * scores entry that is not an object makes getJSONObject throw, failing the whole parse.
         */
        fun parse(o: JSONObject): Group = Group(
            name = o.optString("name"),
            type = o.optString("type"),
            members = o.optJSONArray("members").strings(),
            selected = o.optString("selected"),
            now = o.optString("now").ifEmpty { null },
            strategy = o.optString("strategy").ifEmpty { null },
            unhealthy = o.optJSONObject("unhealthy")?.let { u ->
                u.keys().asSequence().associateWith { u.optString(it) }
            } ?: emptyMap(),
            scores = o.optJSONObject("scores")?.let { s ->
                s.keys().asSequence().associateWith { MemberScore.parse(s.getJSONObject(it)) }
            },
            lastSwitch = o.optJSONObject("last_switch")?.let(GroupSwitch::parse),
        )
    }
}
