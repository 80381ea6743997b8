/*
 * Signs a kind 1 note with the given tags, publishes it to RelayPool.relays, and returns the event
 * with the publish result.
 */
package com.talrerio.app.core

/** Publish an arbitrary kind:1 note. */
suspend fun publishNote(content: String, tags: List<List<String>>): Pair<NostrEvent, PublishRes> {
    val ev = Signer.signEvent(1, content, tags)
    return ev to RelayPool.publish(ev, RelayPool.relays)
}
