/*
 * Reads one group switch record from JSON; missing keys give empty strings and a false failover
 * instead of an error, so a partial record still parses.
 */
package dev.linker.android

import org.json.JSONObject

/** A switch within a group: from, to, reason and time. */
data class GroupSwitch(
    val from: String,
    val to: String,
    val reason: String,
    val failover: Boolean,
    val at: String,
) {
    companion object {
        fun parse(o: JSONObject): GroupSwitch = GroupSwitch(
            from = o.optString("from"),
            to = o.optString("to"),
            reason = o.optString("reason"),
            failover = o.optBoolean("failover"),
            at = o.optString("at"),
        )
    }
}
