/*
 * Keeps a small projection of Status in a JSON file in app storage, so that widgets and shortcuts
 * can redraw without the full status. save derives that state through of, and setRunning patches
 * only the running flag on the cached copy. Both go through write, which skips unchanged states
 * and otherwise stores the JSON and calls changed. changed asks placed widgets to redraw and
 * pushes a connect/disconnect toggle shortcut.
 */
package dev.linker.android

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import dev.linker.android.widget.LinkerWidgetReceiver
import java.io.File
import org.json.JSONObject

/** Cached projection of the status for widgets and shortcuts. */
object WidgetState {
    /**
     * read and write share this one path, so read always returns what the last successful write
     * stored.
     */
    private fun file(context: Context) = File(context.filesDir, "widget.json")

    /** Cached widget view state. */
    data class State(val running: Boolean, val line: String, val auto: Boolean, val mode: String)

    /**
     * A missing file or bad JSON makes read fall back to the default: not running, empty line, not
     * auto, mode "rule". Missing keys fall back per field, to false, to "", or to "rule" for mode.
     */
    fun read(context: Context): State = runCatching {
        val o = JSONObject(file(context).readText())
        State(o.optBoolean("running"), o.optString("line"), o.optBoolean("auto"), o.optString("mode", "rule"))
    }.getOrDefault(State(false, "", false, "rule"))

    /** The cached state for a status. */
    fun of(s: Status): State {
        // auto is true only when the main group's selection is the auto member and nothing is
        // running. With no main group it is false.
        val auto = s.mainGroup?.let { g -> g.selected == s.autoMember && !s.running } ?: false
        // If auto is set, line is empty. If running, it is the exit node's label. Otherwise it is
        // the label of the group's selection, or empty if that is missing.
        val line = when {
            auto -> ""
            s.running -> s.exitNode?.let { s.label(it) } ?: ""
            else -> s.mainGroup?.selected?.let { s.label(it) } ?: ""
        }
        return State(s.running, line, auto, s.mode)
    }

    fun save(context: Context, s: Status) = write(context, of(s))

    /** Flip only the running bit, keeping line/auto/mode. */
    fun setRunning(context: Context, running: Boolean) = write(context, read(context).copy(running = running))

    private fun write(context: Context, state: State) {
        // A no-change write still re-pings the widget host and churns shortcuts, so skip it.
        // Cold start (no cache) always writes.
        if (file(context).exists() && read(context) == state) return
        // A failed file write is ignored, and changed still runs with the new state.
        runCatching {
            file(context).writeText(
                JSONObject()
                    .put("running", state.running).put("line", state.line)
                    .put("auto", state.auto).put("mode", state.mode).toString(),
            )
        }
        changed(context, state)
    }

    /** Widget redraw plus a dynamic toggle shortcut. */
    private fun changed(context: Context, state: State) {
        val manager = AppWidgetManager.getInstance(context)
        val component = ComponentName(context, LinkerWidgetReceiver::class.java)
        // The broadcast goes out only when at least one widget instance is placed, and it names
        // those ids so the receiver updates each one.
        val ids = manager.getAppWidgetIds(component)
        if (ids.isNotEmpty()) context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
        )
        // The toggle label flips with connection state; guard for surfaces without dynamic support.
        val toggle = context.getString(if (state.running) R.string.disconnect else R.string.connect)
        // Pushing with the fixed id "toggle" replaces the earlier toggle shortcut instead of
        // adding a second one.
        runCatching {
            ShortcutManagerCompat.pushDynamicShortcut(
                context,
                ShortcutInfoCompat.Builder(context, "toggle")
                    .setShortLabel(toggle)
                    .setIcon(IconCompat.createWithResource(context, R.drawable.ic_linker))
                    .setIntent(ShortcutActivity.intent(context, QuickActions.TOGGLE))
                    .setRank(0)
                    .build(),
            )
        }
    }
}
