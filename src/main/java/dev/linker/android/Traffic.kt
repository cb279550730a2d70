/*
 * Reads throughput rates from JSON, where absent up_bps or down_bps keys read as zero.
 */
package dev.linker.android

import org.json.JSONObject

/** Upload and download throughput rates. */
data class Traffic(val upBps: Long, val downBps: Long) {
    companion object {
        fun parse(o: JSONObject) = Traffic(o.optLong("up_bps"), o.optLong("down_bps"))
    }
}
