/*
 * Turns an item-based content-type function into an index-based one, so the index must lie within
 * items.
 */
package dev.linker.android.ui

/** Takes the item at the index and hands it to contentType for that item's content type. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
