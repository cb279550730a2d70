/*
 * Keeps the first-run state string in the private linker preferences and mirrors it in Compose
 * state. Pure helpers decide whether the screen shows and which step it is on.
 */
package dev.linker.android

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The first-run screen's state, kept in shared preferences.
 *
 * Whether the screen *shows* is decided by [shows], from this plus the daemon's
 * node count.
 */
class Onboarding(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("linker", Context.MODE_PRIVATE)

    /** The stored onboarding state. */
    var state: String by mutableStateOf(prefs.getString(KEY, "") ?: "")
        private set

    /** Record [s] and persist it. */
    fun set(s: String) {
        // Memory is updated first so observers recompose at once, and apply() then writes to disk
        // asynchronously.
        state = s
        prefs.edit().putString(KEY, s).apply()
    }

    companion object {
        private const val KEY = "onboarding"

        /**
         * Shows while the state is `active`, or when nothing was stored and
         * the node count is zero. A null [nodes] does not show it.
         */
        fun shows(state: String, nodes: Int?): Boolean =
            state == "active" || (state.isEmpty() && nodes == 0)

        /** 1 while there are no nodes, 2 while not running, else 3. */
        fun step(nodes: Int, running: Boolean): Int =
            when {
                // Nodes are checked before running, so 0 nodes with running true is still step 1,
                // and 2 nodes while not running gives step 2.
                nodes == 0 -> 1
                !running -> 2
                else -> 3
            }
    }
}
