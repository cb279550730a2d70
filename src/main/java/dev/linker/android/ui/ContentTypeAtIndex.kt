/*
 * Applies the content-type function to the item at a given list position.
 */
package dev.linker.android.ui

/** Item-index -> content type, backing a LazyColumn's `contentType` parameter. */
internal class ContentTypeAtIndex(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
