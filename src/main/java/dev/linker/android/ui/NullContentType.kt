/*
 * One shared function that gives every lazy item the same null type.
 */
package dev.linker.android.ui

// Default content type for lazy items: always null.
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
