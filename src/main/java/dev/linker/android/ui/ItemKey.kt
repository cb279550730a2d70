/*
 * Adapts an entry-keyed function to the index-based form lazy lists expect; a bad index throws.
 */
package dev.linker.android.ui

// Maps an item index to the key of the entry at that index.
internal class ItemKey(
    private val key: (Entry) -> Any,
    private val items: List<Entry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
