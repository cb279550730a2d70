/*
 * Renders the lazy list item at a given index by branching on the entry's kind. Titles become
 * styled text, single lines become a LineItem, and card pairs become a Row of LineCards with equal
 * weights. Each clickable entry looks up its delay and ready text by name and reads the shared
 * flash state to decide whether it is hot. It is enabled only while not busy and a group is set.
 * Clicks are wrapped in remembered action objects that pass the group and the entry's name to
 * onSelect.
 */
package dev.linker.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.linker.android.Delay
import dev.linker.android.Group

// Content of one lazy list item: a section title, a single line row, or a row
// of up to two line cards.
internal class EntryItemContent(
    private val items: List<Entry>,
    private val sourceOptions: List<SourceOption>,
    private val delays: Map<String, Delay>,
    private val tagFor: @Composable (name: String) -> String?,
    private val busy: Boolean,
    private val group: Group?,
    private val onSelect: (group: String, name: String) -> Unit,
    private val flash: MutableState<String?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Brings the LazyItemScope receiver into scope for the item's content.
        with(scope) {
                // Reads items directly by position, so the index must come from this same list.
                when (val entry = items[index]) {
                    is Entry.Title -> Text(
                        text = entry.text,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 4.dp),
                    )
                    is Entry.Line -> {
                        val row = entry.row
                        // The source label is appended only when more than one
                        // source exists to tell apart.
                        val sub = if (sourceOptions.size > 1) {
                            "${row.place} \u00b7 ${row.sourceLabel}"
                        } else {
                            row.place
                        }
                        // A name with no delay entry yields null, which is passed on unchanged.
                        val delay = delays[row.name]
                        // tagFor is composable, so it runs during composition once for each
                        // rendered line.
                        val ready = tagFor(row.name)
                        // Only the name currently held in the flash state is hot: with a flash
                        // value of "x", only entries named "x" light up, and a null value lights
                        // none.
                        val hot = flash.value == row.name
                        // With busy false but group null, this is false, so the item shows but
                        // cannot be clicked.
                        val enabled = !busy && group != null
                        LineItem(
                            flag = row.flag,
                            title = row.title,
                            subtitle = sub,
                            delay = delay,
                            readyText = ready,
                            hot = hot,
                            enabled = enabled,
                            onClick = remember(group, onSelect, entry) {
                                // Keying remember on group, onSelect and entry rebuilds the action
                                // only when one of them changes, keeping the same handler across
                                // recompositions.
                                SelectLineAction(group, onSelect, entry)
                            },
                        )
                    }
                    is Entry.Cards -> {
                        // Up to two cards side by side with equal weight; a spacer
                        // fills the second slot when there is only one card.
                        Row(
                            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // listOfNotNull skips a null card: if a is null and b is set, only b
                            // is drawn, and no spacer follows because b is not null.
                            listOfNotNull(entry.a, entry.b).forEach { card ->
                                val delay = delays[card.name]
                                val ready = tagFor(card.name)
                                val hot = flash.value == card.name
                                // The same enable rule as single lines is applied to each card.
                                val enabled = !busy && group != null
                                LineCard(
                                    row = card,
                                    delay = delay,
                                    readyText = ready,
                                    hot = hot,
                                    enabled = enabled,
                                    modifier = Modifier.weight(1f),
                                    onClick = remember(group, onSelect, card) {
                                        // Cards use SelectRowAction, which sends the card's own
                                        // name to onSelect rather than the entry.
                                        SelectRowAction(group, onSelect, card)
                                    },
                                )
                            }
                            // The weighted spacer keeps a lone first card at half the row's width,
                            // matching a card's width within a full pair.
                            if (entry.b == null) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
    }
}
