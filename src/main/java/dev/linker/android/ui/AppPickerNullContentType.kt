/*
 * Ignores its argument, so all items share one content type.
 */
package dev.linker.android.ui

/** Default content type for the picker's items: null for every item. */
internal object AppPickerNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
