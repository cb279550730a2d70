/*
 * Holds one decoded entry of the engine's rule list and builds it from the JSON object; optional
 * text fields come through as null rather than blank strings.
 */
package dev.linker.android

import org.json.JSONObject

/**
 * One rule from the engine's `rules` array.
 */
data class Rule(
    val type: String,       // rule type, e.g. MATCH / FINAL
    val value: String?,     // payload, null when empty
    val policy: String,     // outbound policy
    val line: String,       // the whole rule line
    val logical: Boolean,   // has `conditions`
    val source: String?,    // where the rule came from, else null
    val error: String?,     // parse error, if any
    /** The override that removed this rule (`removed_by`), else null. */
    val removedBy: String? = null,
) {
    /**
     * optString yields an empty string for a missing key, so value, source, error and removedBy
     * map that to null while type, policy and line stay empty; logical is true whenever a
     * conditions array is present, even an empty one.
     */
    companion object {
        /** Build a [Rule] from one entry of the engine's `rules` array. */
        fun parse(o: JSONObject) = Rule(
            type = o.optString("type"),
            value = o.optString("value").ifEmpty { null },
            policy = o.optString("policy"),
            line = o.optString("line"),
            logical = o.optJSONArray("conditions") != null,
            source = o.optString("source").ifEmpty { null },
            error = o.optString("error").ifEmpty { null },
            removedBy = o.optString("removed_by").ifEmpty { null },
        )
    }
}
