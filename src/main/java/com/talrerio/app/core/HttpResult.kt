/*
 * Holds an HTTP response's status code, headers and body.
 */
package com.talrerio.app.core

/** Minimal HTTP result. */
data class HttpResult(
    val code: Int,
    val headers: Map<String, List<String>>,
    val body: String
) {
    /**
     * Matches the header name ignoring case and returns the first value of the first match, or
     * null.
     */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    val isSuccessful: Boolean get() = code in 200..299
}
