/*
 * A key function that ignores its item and always returns null.
 */
package dev.linker.android.ui

/** 分组屏成员列表 items() 使用的默认 lambda:对任何条目都返回 null. */
internal object GroupScreenNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
