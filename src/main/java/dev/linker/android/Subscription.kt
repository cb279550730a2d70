package dev.linker.android

/** A configured subscription with its health. */
data class Subscription(
    val name: String,
    val nodes: Int,
    val updatedAt: String?,
    val lastError: String?,
    val failures: Int,
)
