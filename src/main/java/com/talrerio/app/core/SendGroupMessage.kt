package com.talrerio.app.core

/** Publish a kind 9 group message (h + c tags), optionally NIP-44 encrypted with the channel's group key. */
suspend fun sendGroupMessage(group: Group, channel: String, text: String, encrypted: Boolean): Pair<NostrEvent, PublishRes> {
    val cid = Repo.groupChannelId(group, channel)
    var content = text
    val tags = mutableListOf<List<String>>(listOf("h", group.d), listOf("c", channel))
    if (encrypted) {
        var key = Repo.getGroupKey(cid)
        // The first encrypted send on a channel creates and stores its key, so later sends reuse
        // it.
        if (key.isEmpty()) { key = Repo.newGroupKey(); Repo.setGroupKey(cid, key) }
        // The "concord1:" prefix and `concord` tag mark the encrypted format.
        content = "concord1:" + Nip44.encryptRandom(text, Hex.decode(key))
        tags.add(listOf("concord", "1"))
    }
    val ev = Signer.signEvent(9, content, tags)
    // A group with no relays of its own publishes to Repo.groupRelays().
    val relays = if (group.relays.isEmpty()) Repo.groupRelays() else group.relays
    return ev to RelayPool.publish(ev, relays)
}
