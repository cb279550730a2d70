/*
 * Describes one skipped block of a module and reads it from a JSONObject with parse.
 */
package dev.linker.android

import org.json.JSONObject

/** A block skipped when its module installed. */
data class ModuleSkip(
    val section: String,
    val line: Int,
    val lines: Int,
    val code: String,
    val key: String?,
    val reason: String?,
) {
    companion object {
        /**
         * Absent line and lines read as 0, and an empty or absent key or reason becomes null,
         * while section and code stay empty strings.
         */
        fun parse(o: JSONObject) = ModuleSkip(
            section = o.optString("section"),
            line = o.optInt("line"),
            lines = o.optInt("lines"),
            code = o.optString("code"),
            key = o.optString("key").ifEmpty { null },
            reason = o.optString("reason").ifEmpty { null },
        )
    }
}
