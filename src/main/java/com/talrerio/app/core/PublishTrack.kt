package com.talrerio.app.core

/**
 * Publish a track as a kind 1 text note:
 *  - content is the title and the public URL, with an `r` tag for the URL.
 *  - `title`, `m` (mime type, default audio/mpeg) and `t` tags for hashtags.
 * Returns the published event + the publish result.
 */
suspend fun publishTrack(title: String, url: String, mime: String, tags: List<String>): Pair<NostrEvent, PublishRes> {
    val content = "$title\n$url"
    val t = mutableListOf<List<String>>()
    t.add(listOf("r", url))
    t.add(listOf("title", title))
    // An empty mime becomes audio/mpeg.
    t.add(listOf("m", mime.ifEmpty { "audio/mpeg" }))
    // "#Rock" becomes "rock".
    for (tg in tags) t.add(listOf("t", tg.removePrefix("#").lowercase()))
    val ev = Signer.signEvent(1, content, t)
    return ev to RelayPool.publish(ev, RelayPool.getRelays())
}
