package com.talrerio.app.core

/** Relays' answer to one publish: [oks] of [total] relays accepted it. */
data class PublishRes(val ok: Boolean, val oks: Int, val total: Int)

/** Kind-0 metadata as cached for a pubkey. */
data class Profile(
    val name: String = "",
    val displayName: String = "",
    val about: String = "",
    val picture: String = "",
    val banner: String = "",
    val nip05: String = "",
    val lud16: String = "",
    val lud06: String = "",
    val fetchedAt: Long = 0,
)

/** The name to show: display name, then name, else "". */
fun displayName(p: Profile?): String = p?.displayName?.ifEmpty { p.name } ?: ""

data class EmojiRef(val code: String, val url: String)
data class EmojiPack(val title: String, val refs: List<EmojiRef>)

/** A short video (kinds 21/22). */
data class ShortV(
    val id: String,
    val pubkey: String,
    val createdAt: Long,
    val url: String,
    val title: String,
    val tags: List<String> = emptyList(),
    val fallbacks: List<String> = emptyList(),
    val kind: Int = 22,
)

/** Reads a kind 21/22 event: the url tag, else the imeta url; the title tag, else the content. */
fun parseShort(ev: NostrEvent): ShortV {
    val imeta = ev.tags.firstOrNull { it.getOrNull(0) == "imeta" }.orEmpty().drop(1)
    fun meta(k: String) = imeta.filter { it.startsWith("$k ") }.map { it.substringAfter(' ') }
    val url = Ev.tagVal(ev, "url").ifEmpty { meta("url").firstOrNull().orEmpty() }
    return ShortV(ev.id, ev.pubkey, ev.createdAt, url, Ev.tagVal(ev, "title").ifEmpty { ev.content },
        Ev.tagVals(ev, "t"), meta("fallback"), ev.kind)
}
