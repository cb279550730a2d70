/*
 * Connects the system app-widget broadcasts to LinkerWidget, which Glance then uses for rendering.
 */
package dev.linker.android.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class LinkerWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = LinkerWidget()
}
