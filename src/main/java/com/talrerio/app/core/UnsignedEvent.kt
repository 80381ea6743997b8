package com.talrerio.app.core

/** An event before signing. */
data class UnsignedEvent(
    val kind: Int,
    val content: String,
    val tags: List<List<String>>,
    val createdAt: Long = nowSec(),
)
