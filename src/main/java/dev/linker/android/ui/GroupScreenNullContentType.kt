/*
 * A content-type function that ignores its item and always returns null.
 */
package dev.linker.android.ui

/** The default lambda for items() of the group page's member list: null for every item. */
internal object GroupScreenNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
