package dev.linker.android

/** A non-2xx answer of the local API: the server's message and its error code. */
class ApiException(message: String, val code: String) : Exception(message)
