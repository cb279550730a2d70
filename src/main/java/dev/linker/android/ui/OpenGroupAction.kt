/*
 * A click callback that passes the captured group's name to onOpen.
 */
package dev.linker.android.ui

import dev.linker.android.Group

/** The click action that opens a group: calls onOpen with the group's name. */
internal class OpenGroupAction(private val onOpen: (String) -> Unit, private val g: Group) : () -> Unit {
    override fun invoke() = onOpen(g.name)
}
