package com.talrerio.app.core

/**
 * Plain repost (kind 6): embeds the target event's JSON as `content`
 * and points back to it via `e` + `p` tags.
 */
suspend fun repost(target: NostrEvent): PublishRes {
    // The empty third slot in the `e` tag leaves the relay hint blank.
    val tags = mutableListOf<List<String>>(listOf("e", target.id, ""), listOf("p", target.pubkey))
    val ev = Signer.signEvent(6, Ev.toJsonString(target), tags)
    return RelayPool.publish(ev, RelayPool.getRelays())
}
