/*
 * Handles the widget button's callback by passing a "toggle" request, with the callback's context,
 * to QuickActions.
 */
package dev.linker.android.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import dev.linker.android.QuickActions

class ToggleAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        QuickActions.run(context, QuickActions.TOGGLE)
    }
}
