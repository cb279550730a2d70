/*
 * Maps a list position to its item's key through the supplied function.
 */
package dev.linker.android.ui

/** Item-index -> key, backing a LazyColumn's `key` parameter. */
internal class KeyAtIndex(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
