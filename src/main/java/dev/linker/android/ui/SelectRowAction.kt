/*
 * Wraps a card's click as a function object that forwards the group's name and the row's name to
 * onSelect.
 */
package dev.linker.android.ui

import dev.linker.android.Group

// Click action for one card: reports the group and the card's line, if a group is set.
internal class SelectRowAction(
    private val group: Group?,
    private val onSelect: (group: String, name: String) -> Unit,
    private val row: LineRow,
) : () -> Unit {
    /**
     * Implementing the function type lets this instance be passed directly as an onClick handler.
     */
    override fun invoke() = select()

    private fun select() {
        group?.let { onSelect(it.name, row.name) }
    }
}
