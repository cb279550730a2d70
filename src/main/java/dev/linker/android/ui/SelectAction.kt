/*
 * Member-row click handler that passes onSelect the group's name first and the clicked member
 * second.
 */
package dev.linker.android.ui

import dev.linker.android.Group

internal class SelectAction(
    val member: String,
    val group: Group,
    val onSelect: (String, String) -> Unit
) : () -> Unit {

    override fun invoke() {
        // Only report a selection when it changes
        if (member != group.selected) {
            onSelect(group.name, member)
        }
    }
}
