package com.talrerio.app.core

/**
 * Kind 22 short video for an uploaded media file:
 *  - the video `url` + title/tags,
 *  - an `imeta` block with the thumbnail, mime type, the blob sha256 (`x`),
 *    duration, dimensions and size, when any of them is known.
 *  - `fallback` mirrors from the upload, when present.
 *  - `p` for collaborators (64-char lowercase hex pubkeys only).
 * Published to the relay pool's relays.
 */
suspend fun publishShort(
    url: String,
    title: String,
    tags: List<String>,
    collabs: List<String>,
    thumb: String,
    mime: String,
    sha256: String,
    fallbacks: List<String>,
    dim: String,
    size: Long,
    duration: Double,
    desc: String,
): Pair<NostrEvent, PublishRes> {
    // An empty title is replaced with "XM Arcade short", so the title tag is never blank.
    val t = mutableListOf<List<String>>(listOf("url", url), listOf("title", title.ifEmpty { "XM Arcade short" }))
    for (tg in tags) t.add(listOf("t", tg.removePrefix("#").lowercase()))
    // Collaborators that are not 64 lowercase hex chars are dropped silently (uppercase hex
    // included), and duplicates are tagged once.
    for (pk in collabs.filter { it.matches(Regex("^[0-9a-f]{64}$")) }.distinct()) {
        t.add(listOf("p", pk))
    }
    if (thumb.isNotEmpty() || mime.isNotEmpty() || sha256.isNotEmpty() || fallbacks.isNotEmpty() || dim.isNotEmpty() || size > 0 || duration > 0) {
        val imeta = mutableListOf<String>("imeta", "url $url")
        if (mime.isNotEmpty()) imeta.add("m $mime")
        if (thumb.isNotEmpty()) imeta.add("image $thumb")
        if (sha256.isNotEmpty()) imeta.add("x $sha256")
        if (duration > 0) imeta.add("duration $duration")
        if (dim.isNotEmpty()) imeta.add("dim $dim")
        if (size > 0) imeta.add("size $size")
        // At most 8 distinct fallbacks are taken before empties and the url itself are removed, so
        // fewer than 8 may be added.
        for (fb in fallbacks.distinct().take(8)) {
            if (fb.isNotEmpty() && fb != url) imeta.add("fallback $fb")
        }
        t.add(imeta)
    }
    // Falls back to the raw title, not the default, so content is empty when both are empty.
    val content = desc.ifEmpty { title }
    val ev = Signer.signEvent(22, content, t)
    return ev to RelayPool.publish(ev, RelayPool.getRelays())
}
