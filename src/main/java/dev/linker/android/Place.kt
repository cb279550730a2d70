package dev.linker.android

/** A resolved flag and place for a node. */
data class Place(val code: String, val flag: String, val name: String, val title: String, val fromBackend: Boolean)
