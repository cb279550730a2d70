package dev.linker.android

/** Top-level app tabs. */
enum class Tab { Home, Lines, Requests, Settings }
