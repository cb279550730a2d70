/*
 * Draws one selectable picker row: icon, label, package name and checkbox. Selection is a shared
 * MutableState set of package names. The row tap and the checkbox each replace that set with a
 * copy that adds or drops this package, so Compose sees a new value and recomposes.
 */
package dev.linker.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.linker.android.AppLabels

/** One row's lambda in [AppPicker]'s items block; captures the list, selection state and labels. */
internal class AppPickerItem(
    private val items: List<Pair<String, String>>,
    private val chosen: MutableState<Set<String>>,
    private val labels: AppLabels,
) {
    @Composable
    operator fun invoke(s: LazyItemScope, i: Int) {
        val (pkg, label) = items[i]
        // The click lambda captures this snapshot, so a tap toggles relative to the state the row
        // last composed with.
        val isChosen = pkg in chosen.value
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .fillMaxWidth()
                .clickable { chosen.value = if (isChosen) chosen.value - pkg else chosen.value + pkg }
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Pixel size for the current density, e.g. 36 dp at density 2.0 gives 72 px.
            val iconPx = with(LocalDensity.current) { 36.dp.roundToPx() }
            // Loaded once per package and kept across recompositions; a null icon just leaves the
            // image out.
            val icon = remember(pkg) { labels.icon(pkg, iconPx) }
            icon?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)),
                )
            }
            // Weight gives the text the leftover width, so long text ellipsizes rather than
            // pushing the checkbox away.
            Column(modifier = Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    pkg,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Sets membership from the reported checked value rather than from isChosen; adding a
            // package that is already present leaves the set unchanged.
            Checkbox(checked = isChosen, onCheckedChange = { checked -> chosen.value = if (checked) chosen.value + pkg else chosen.value - pkg })
        }
    }
}
