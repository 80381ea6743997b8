/*
 * Immutable Nostr event fields; Nip59 builds, verifies and returns these.
 */
package com.talrerio.app.core

data class NostrEvent(
    val id: String,
    val pubkey: String,
    val createdAt: Long,
    val kind: Int,
    val tags: List<List<String>>,
    val content: String,
    val sig: String
)
