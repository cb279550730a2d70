/*
 * Adapts an item-based key function into one that takes a list index.
 */
package dev.linker.android.ui

/** Takes the item at the index and hands it to key for that item's key. */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
