/*
 * Ignores its argument, so all items share one content type.
 */
package dev.linker.android.ui

/** Default content type for the picker's items: null for every item. */
internal object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
