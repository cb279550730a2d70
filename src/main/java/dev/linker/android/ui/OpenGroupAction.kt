/*
 * A click callback that passes the captured group's name to onOpen.
 */
package dev.linker.android.ui

import dev.linker.android.Group

/** 打开分组的点击动作:以分组名回调 onOpen. */
internal class OpenGroupAction(private val onOpen: (String) -> Unit, private val g: Group) : () -> Unit {
    override fun invoke() = onOpen(g.name)
}
