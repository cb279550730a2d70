/*
 * Turns JSON replies into model values: delays, regions, node sources and kinds, requests and
 * subscriptions. Reads use opt getters, so absent keys give zero, false or empty text, and
 * optional fields map empty text to null. The strings and objects extensions read a missing array
 * as an empty list. qualityOf buckets a parsed Delay.
 */
package dev.linker.android

import org.json.JSONArray
import org.json.JSONObject

fun parseDelays(o: JSONObject): Map<String, Delay> {
    val obj = o.optJSONObject("delays") ?: return emptyMap()
    // A value that is not an object makes getJSONObject throw. ms stays null when the key is
    // absent rather than taking optInt's zero.
    return obj.keys().asSequence().associateWith { obj.getJSONObject(it).run {
        Delay(
            if (has("ms")) optInt("ms") else null,
            optString("error").ifEmpty { null },
            optString("error_code").ifEmpty { null },
        )
    } }
}

/**
 * An error outranks timing, so a Delay with ms 120 and an error is Down. Otherwise 199 is Great,
 * 200 to 499 is Ok, and 500 or more is Slow.
 */
fun qualityOf(d: Delay?): Quality = when {
    d == null -> Quality.Unknown
    d.error != null -> Quality.Down
    d.ms == null -> Quality.Unknown
    d.ms < 200 -> Quality.Great
    d.ms < 500 -> Quality.Ok
    else -> Quality.Slow
}

fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

/**
 * Entries that are not objects are skipped, so the list can be shorter than the array.
 */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

fun parseRegions(o: JSONObject): Map<String, Exit> =
    o.keys().asSequence().associateWith {
        o.getJSONObject(it).run { Exit(optString("country").ifEmpty { null }, optString("city").ifEmpty { null }) }
    }

/**
 * A node without source counts as profile, and for duplicate names the last entry wins.
 */
fun parseSources(o: JSONObject): Map<String, String> =
    o.optJSONArray("nodes").objects().associate { it.optString("name") to it.optString("source", "profile") }

fun parseNodeKinds(o: JSONObject): Map<String, String> =
    o.optJSONArray("nodes").objects().associate { obj ->
        val kind = buildList {
            add(obj.optString("type"))
            obj.optJSONObject("transport")?.optString("type")?.takeIf { it.isNotEmpty() }?.let { add(it) }
            obj.optJSONObject("tls")?.has("reality")?.let { if (it) add("reality") }
        }.filter { it.isNotEmpty() }.joinToString(" · ")
        obj.optString("name") to kind
    }

fun parseRequests(o: JSONObject): List<Request> =
    o.optJSONArray("requests").objects().map {
        // host falls back to dest_ip when empty.
        Request(
            id = it.optString("id"),
            host = it.optString("host").ifEmpty { it.optString("dest_ip") },
            destIp = it.optString("dest_ip").ifEmpty { null },
            destPort = it.optString("dest_port").ifEmpty { null },
            network = it.optString("network"),
            process = it.optString("process").ifEmpty { null },
            app = it.optString("app").ifEmpty { null },
            rule = it.optString("rule"),
            chain = it.optJSONArray("chain").strings(),
            via = it.optString("via").ifEmpty { null },
            upload = it.optLong("upload"),
            download = it.optLong("download"),
            start = it.optString("start"),
            end = it.optString("end").ifEmpty { null },
            active = it.optBoolean("active"),
            error = it.optString("error").ifEmpty { null },
            errorCode = it.optString("error_code").ifEmpty { null },
        )
    }

fun parseSubscriptions(a: JSONArray): List<Subscription> =
    a.objects().map {
        Subscription(
            name = it.optString("name"),
            nodes = it.optInt("nodes"),
            updatedAt = it.optString("updated_at").ifEmpty { null },
            lastError = it.optString("last_error").ifEmpty { null },
            failures = it.optInt("failures"),
        )
    }

/** True for a single trimmed line that starts with `http://` or `https://`. */
fun looksLikeSubscription(text: String): Boolean {
    val line = text.trim()
    return !line.contains('\n') && (line.startsWith("https://") || line.startsWith("http://"))
}
