/*
 * An item function for the policy-group list that always returns null.
 */
package dev.linker.android.ui

/** 策略组列表 items() 使用的默认 lambda:对任何条目都返回 null. */
internal object PolicyGroupsNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
