/*
 * Content-type function that returns null for every item, whatever is passed.
 */
package dev.linker.android.ui

object RequestsNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
