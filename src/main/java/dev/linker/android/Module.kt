/*
 * Holds one module as reported in JSON, built from a JSONObject by parse, which fills every field
 * from the org.json opt readers and so never fails on a missing key.
 */
package dev.linker.android

import org.json.JSONObject

data class Module(
    val name: String,
    val description: String?,
    val source: String,
    val remote: Boolean,
    val enabled: Boolean,
    val via: String,
    val rules: List<String>,
    val hosts: Int,
    val dnsPolicy: Int,
    val skipped: List<ModuleSkip>,
    val leftOut: List<String>,
    val lastError: String?,
    val hasUpdate: Boolean,
) {
    companion object {
        /**
         * Missing strings read as empty, numbers as 0 and booleans as false. Description and
         * lastError turn an empty string into null. hasUpdate only checks that an update key
         * exists with a non-null value; its content is never read.
         */
        fun parse(o: JSONObject) = Module(
            name = o.optString("name"),
            description = o.optString("description").ifEmpty { null },
            source = o.optString("source"),
            remote = o.optBoolean("remote"),
            enabled = o.optBoolean("enabled"),
            via = o.optString("via"),
            rules = o.optJSONArray("rules").strings(),
            hosts = o.optInt("hosts"),
            dnsPolicy = o.optInt("dns_policy"),
            skipped = o.optJSONArray("skipped").objects().map(ModuleSkip::parse),
            leftOut = o.optJSONArray("left_out").strings(),
            lastError = o.optString("last_error").ifEmpty { null },
            hasUpdate = o.has("update") && !o.isNull("update"),
        )
    }
}
