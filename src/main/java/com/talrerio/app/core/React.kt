/*
 * Signs a kind 7 reaction to the target event and publishes it to the relay pool's relays.
 */
package com.talrerio.app.core

suspend fun react(target: NostrEvent, kind: Int, emojiTag: List<String>?, content: String): PublishRes {
    // The k tag carries the caller's kind argument, not target.kind.
    val tags = mutableListOf<List<String>>(listOf("e", target.id, "", ""), listOf("p", target.pubkey), listOf("k", kind.toString()))
    if (emojiTag != null) tags.add(emojiTag)
    val ev = Signer.signEvent(7, content, tags)
    return RelayPool.publish(ev, RelayPool.getRelays())
}
