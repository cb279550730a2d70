/*
 * Selects the row's line in the group through onSelect; a null group does nothing.
 */
package dev.linker.android.ui

import dev.linker.android.Group

internal class SelectLineAction(
    private val group: Group?,
    private val onSelect: (String, String) -> Unit,
    private val entry: Entry,
) : Function0<Unit> {
    override fun invoke() {
        // Casting entry fails unless it is Entry.Line.
        group?.run { onSelect(name, (entry as Entry.Line).row.name) }
    }
}
