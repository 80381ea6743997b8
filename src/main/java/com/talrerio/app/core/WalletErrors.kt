package com.talrerio.app.core

import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Shared error triage for wallet round-trips. A timeout or a dropped
 * connection proves nothing about whether a one-shot wallet request
 * landed — it may have executed even though no reply arrived. Only messages
 * that match a known rejection are treated as proof that the wallet did NOT
 * perform the request; everything else is reported as "outcome unknown".
 */
object WalletErrors {
    /**
     * These are substring matches on the lowercased message; "http " keeps its trailing space.
     */
    private val DEFINITE = listOf("http ", "json", "rejected", "refused",
        "insufficient", "invalid", "not approved", "no longer on record",
        "does not match", "different account", "expired", "cleartext",
        "certificate", "unauthorized", "authentication")

    /** true only when the wallet definitely did not perform the request. */
    fun isDefiniteRejection(e: Throwable): Boolean {
        val msg = (e.message ?: "").lowercase()
        // Timeouts and connection loss are outcome-unknown, even though some
        // subclasses (ConnectException, "connection refused" text) look like
        // definite refusals — the request may land before the reply is lost.
        if (e is SocketTimeoutException || "timed out" in msg || "timeout" in msg) return false
        // This check runs before the keyword list, so an IOException whose text says "refused" or
        // "invalid" is still outcome-unknown.
        if (e is IOException) return false
        // A null message, or a non-IO error with no keyword, counts as outcome-unknown.
        return DEFINITE.any { it in msg }
    }

    /** A short, single-line, user-facing description honoring the triage. */
    fun describe(e: Throwable, action: String): String {
        val raw = (e.message ?: "unknown error")
            .replace(Regex("[\\r\\n\\t]+"), " ").trim()
        // Over 140 characters, the text is cut and ends with an ellipsis.
        val text = if (raw.length > 140) raw.take(140).trimEnd() + "…" else raw
        return if (isDefiniteRejection(e)) {
            "$action failed: $text"
        } else {
            "$action outcome unknown — the wallet did not confirm. Check its history before retrying. ($text)"
        }
    }
}
