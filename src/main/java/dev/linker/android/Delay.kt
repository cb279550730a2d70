/*
 * Value of an optional millisecond count, error text and code.
 */
package dev.linker.android

data class Delay(val ms: Int?, val error: String?, val code: String? = null)
