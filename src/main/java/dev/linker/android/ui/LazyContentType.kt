/*
 * Adapts a per-item content-type function to a list index by fetching the item first.
 */
package dev.linker.android.ui

class LazyContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
