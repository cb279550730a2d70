/*
 * Renders a home-screen widget that shows whether the connection is up, a one-line label for the
 * current mode or line, and a connect or disconnect button. provideGlance reads WidgetState once,
 * turns it into plain values (running, label, and whether VPN consent is still missing), and
 * passes them to Content, which builds the Glance layout. Tapping the card opens MainActivity. The
 * button runs ToggleAction, or opens the app when consent is missing. The widget shows state as it
 * was when this render ran.
 */
package dev.linker.android.widget

import android.content.Context
import android.net.VpnService
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import dev.linker.android.MainActivity
import dev.linker.android.R
import dev.linker.android.WidgetState

class LinkerWidget : GlanceAppWidget() {
    override suspend fun provideGlance(ctx: Context, id: GlanceId) {
        // The state is read once before provideContent, so the whole layout uses the same values.
        val s = WidgetState.read(ctx)
        // Without VPN permission the toggle has to open the app instead
        val needsVpn = !s.running && VpnService.prepare(ctx) != null
        // Order sets priority: mode "direct" wins even if auto is true, auto wins over a named
        // line, and an empty line with auto off falls through to the no-line text.
        val label = when {
            s.mode == "direct" -> ctx.getString(R.string.mode_direct)
            s.auto -> ctx.getString(R.string.home_auto)
            s.line.isNotEmpty() -> s.line
            else -> ctx.getString(R.string.home_no_line)
        }
        provideContent {
            GlanceTheme {
                Content(s.running, label, needsVpn, ctx)
            }
        }
    }

    @Composable
    internal fun Content(running: Boolean, label: String, needsVpn: Boolean, ctx: Context) {
        // One action is shared by the whole card and by the button when consent is missing.
        val open = actionStartActivity<MainActivity>()
        // A fixed colour, not a theme colour, so the connected text looks the same in light and
        // dark themes.
        val accent = ColorProvider(Color(0xFF2E7D5B))
        val muted = GlanceTheme.colors.onSurfaceVariant
        // The card's click opens the app, and the button's own clickable handles taps on the
        // button itself.
        Column(
            modifier = GlanceModifier.fillMaxSize()
                .background(GlanceTheme.colors.widgetBackground)
                .cornerRadius(20.dp)
                .padding(14.dp)
                .clickable(open),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    provider = ImageProvider(R.drawable.ic_linker),
                    contentDescription = null,
                    modifier = GlanceModifier.size(18.dp),
                )
                Spacer(GlanceModifier.width(6.dp))
                Text(
                    text = ctx.getString(if (running) R.string.connected else R.string.not_connected),
                    style = TextStyle(color = if (running) accent else GlanceTheme.colors.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    maxLines = 1,
                )
            }
            Spacer(GlanceModifier.height(4.dp))
            // The label is cut to one line, so a long line name never pushes the button out of
            // view.
            Text(
                text = label,
                style = TextStyle(color = muted, fontSize = 12.sp),
                maxLines = 1,
            )
            Spacer(GlanceModifier.height(10.dp))
            // Background and text colours swap with running, and the click target depends on
            // needsVpn.
            Box(
                modifier = GlanceModifier.fillMaxWidth().height(40.dp).cornerRadius(20.dp)
                    .background(if (running) GlanceTheme.colors.secondaryContainer else GlanceTheme.colors.primary)
                    .clickable(if (needsVpn) open else actionRunCallback<ToggleAction>()),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = ctx.getString(if (running) R.string.disconnect else R.string.connect),
                    style = TextStyle(
                        color = if (running) GlanceTheme.colors.onSecondaryContainer else GlanceTheme.colors.onPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }
    }
}
