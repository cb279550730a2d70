/*
 * Handles shortcut launches: it reads the action code, runs it on a main-thread coroutine, opens
 * MainActivity if the code was not handled, then finishes; destroying the activity cancels pending
 * work.
 */
package dev.linker.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Runs a launcher-shortcut action (an [EXTRA_DO] code) through [QuickActions] and finishes.
 *  When the action isn't handled, it opens `MainActivity` instead. */
class ShortcutActivity : Activity() {

    /**
     * Bound to the Main dispatcher, so startActivity and finish run on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or extra ends the activity at once without running anything.
        val action = intent?.getStringExtra(EXTRA_DO) ?: run {
            finish()
            return
        }
        scope.launch {
            val handled = QuickActions.run(this@ShortcutActivity, action)
            if (!handled) startActivity(Intent(this@ShortcutActivity, MainActivity::class.java))
            // Reached on both outcomes, so the activity never stays open after the action.
            finish()
        }
    }

    override fun onDestroy() {
        // Cancels an unfinished action, which also skips the fallback launch and finish.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION = "dev.linker.android.SHORTCUT"
        const val EXTRA_DO = "do"

        /**
         * Sets ACTION and EXTRA_DO, but onCreate reads only the EXTRA_DO code.
         */
        fun intent(context: Context, action: String): Intent =
            Intent(context, ShortcutActivity::class.java).setAction(ACTION).putExtra(EXTRA_DO, action)
    }
}
