/*
 * Adapts an item-based key function into one that takes a list index.
 */
package dev.linker.android.ui

/** 按下标取出条目,再交给 key 计算该条目的键. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
