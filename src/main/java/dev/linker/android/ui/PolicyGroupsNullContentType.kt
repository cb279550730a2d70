/*
 * An item function for the policy-group list that always returns null.
 */
package dev.linker.android.ui

/** The default lambda for items() of the policy-group list: null for every item. */
internal object PolicyGroupsNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
