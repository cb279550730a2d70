/*
 * Adapts a per-item key function to a list index by looking up the item first.
 */
package dev.linker.android.ui

class LazyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
