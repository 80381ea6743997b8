/*
 * Queries the relay pool for kind 21 and 22 events, optionally by author and t tag.
 */
package com.talrerio.app.core

/** Short videos (kinds 21 + 22). */
suspend fun fetchShorts(tags: List<String>, authors: List<String>, limit: Int): List<ShortV> {
    val f = nostrFilter(
        kinds = listOf(21, 22),
        authors = authors.ifEmpty { null },
        tags = if (tags.isEmpty()) emptyMap() else mapOf("t" to tags),
        limit = limit,
    )
    // Parsed events with an empty url are dropped.
    return RelayPool.queryOne(f, RelayPool.relays, 8000).map(::parseShort).filter { it.url.isNotEmpty() }
}
