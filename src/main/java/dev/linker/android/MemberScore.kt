/*
 * Holds one member's score record, read from a JSON object.
 */
package dev.linker.android

import org.json.JSONObject

data class MemberScore(
    val score: Int,
    val successRate: Double,
    val latencyMs: Int?,
    val samples: Int,
    val few: Boolean,
    val down: Boolean,
    val downReason: String?,
    val failures: Int,
) {
    companion object {
        /**
         * A missing or non-positive latency_ms and an empty down_reason both become null, while
         * other absent fields default to zero or false.
         */
        fun parse(o: JSONObject) = MemberScore(
            score = o.optInt("score"),
            successRate = o.optDouble("success_rate", 0.0),
            latencyMs = o.optInt("latency_ms").takeIf { it > 0 },
            samples = o.optInt("samples"),
            few = o.optBoolean("few"),
            down = o.optBoolean("down"),
            downReason = o.optString("down_reason").ifEmpty { null },
            failures = o.optInt("failures"),
        )
    }
}
