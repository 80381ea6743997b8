package com.talrerio.app.core

/** Emoji packs — kind:10030 */
suspend fun getEmojiPacks(pk: String): List<EmojiPack> {
    // Empty or demo keys never reach the relays.
    if (pk.isEmpty() || pk.startsWith("demo")) return listOf()
    Repo.packCache[pk]?.let { return it }
    val out = mutableListOf<EmojiPack>()
    try {
        val f = nostrFilter(kinds = listOf(10030), authors = listOf(pk), limit = 5)
        for (e in RelayPool.queryOne(f, RelayPool.relays, 6000)) {
            val title = Ev.tagVal(e, "d").ifEmpty { "pack" }
            // Only emoji tags with both a name and a URL count; packs with none are skipped.
            val refs = e.tags.filter { it.getOrNull(0) == "emoji" && !it.getOrNull(1).isNullOrEmpty() && !it.getOrNull(2).isNullOrEmpty() }
                .map { EmojiRef(it[1], it[2]) }
            if (refs.isNotEmpty()) out += EmojiPack(title, refs)
        }
    } catch (_: Exception) { return out }
    // Cached only after the query ran, so a failure is asked again on the next call.
    Repo.packCache[pk] = out
    return out
}
