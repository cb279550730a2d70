/*
 * Defines the quality levels a connection can be rated at.
 */
package dev.linker.android

enum class Quality { Great, Ok, Slow, Down, Unknown }
