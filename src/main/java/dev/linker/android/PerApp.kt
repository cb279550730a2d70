/*
 * Reads the per-app mode and app list from settings. A missing android section yields Off, and an
 * empty per_app value falls back to "off".
 */
package dev.linker.android

import org.json.JSONObject

/** Per-app mode and app list from the `android` settings section. */
data class PerApp(
    val mode: String,
    val apps: List<String>,
) {
    companion object {
        val Off = PerApp("off", emptyList())

        fun fromSettings(o: JSONObject): PerApp {
            val s = o.optJSONObject("android") ?: return Off
            return PerApp(
                mode = s.optString("per_app").ifEmpty { "off" },
                apps = s.optJSONArray("apps").strings(),
            )
        }
    }
}
