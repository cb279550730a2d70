/*
 * Adapts an entry-based content type function to index-based lookup; an index outside items
 * throws.
 */
package dev.linker.android.ui

// Maps an item index to the content type of the entry at that index.
internal class ItemContentType(
    private val contentType: (Entry) -> Any?,
    private val items: List<Entry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
