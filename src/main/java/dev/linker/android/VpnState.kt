/*
 * Keeps tunnel settings in app-private storage: the on-intent is the presence of a marker file,
 * start-on-boot is a shared preference, and the system flags are a small JSON file. Readers return
 * a default or null instead of throwing.
 */
package dev.linker.android

import android.content.Context
import java.io.File
import org.json.JSONObject

object VpnState {
    private const val PREFS = "linker"
    private const val START_ON_BOOT = "start_on_boot"
    private const val SYSTEM = "vpn-system.json"

    /** User intent: did the user turn the tunnel ON? */
    private const val ON = "vpn-on"

    fun wanted(context: Context): Boolean = File(context.filesDir, ON).exists()

    fun setWanted(context: Context, on: Boolean) {
        val f = File(context.filesDir, ON)
        // Creating a marker that already exists is harmless, and a failure is swallowed, which
        // leaves wanted false.
        if (on) runCatching { f.createNewFile() } else f.delete()
    }

    /** Is `tunnel.json` present? */
    fun hasConfig(context: Context): Boolean = File(context.filesDir, "tunnel.json").exists()

    data class System(val alwaysOn: Boolean, val lockdown: Boolean)

    /** User wants the tunnel to reconnect on its own after device boot. */
    fun startOnBoot(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(START_ON_BOOT, false)

    fun setStartOnBoot(context: Context, on: Boolean) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(START_ON_BOOT, on).apply()

    fun system(context: Context): System? {
        val f = File(context.filesDir, SYSTEM)
        if (!f.exists()) return null
        // Unreadable text or invalid JSON yields null, as a missing file does, and absent keys
        // read as false.
        return runCatching {
            val o = JSONObject(f.readText())
            System(o.optBoolean("always_on"), o.optBoolean("lockdown"))
        }.getOrNull()
    }

    fun setSystem(context: Context, s: System?) {
        val f = File(context.filesDir, SYSTEM)
        // Null clears the stored flags, so system then returns null.
        if (s == null) {
            f.delete()
        } else runCatching {
            f.writeText(JSONObject().put("always_on", s.alwaysOn).put("lockdown", s.lockdown).toString())
        }
    }
}
