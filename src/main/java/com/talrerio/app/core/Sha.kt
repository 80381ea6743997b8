package com.talrerio.app.core

import java.security.MessageDigest

object Sha {
    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

    /** SHA-256 of the parts concatenated in order. */
    fun sha256(parts: Array<ByteArray>): ByteArray =
        MessageDigest.getInstance("SHA-256").run { parts.forEach { update(it) }; digest() }
}
