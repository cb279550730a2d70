/*
 * Turns an item-based content-type function into an index-based one, so the index must lie within
 * items.
 */
package dev.linker.android.ui

/** 按下标取出条目,再交给 contentType 计算该条目的内容类型. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
