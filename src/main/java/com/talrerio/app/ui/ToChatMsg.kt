/*
 * Turns a relay event into a ChatMsg. Plain content passes through unchanged. Prefixed content is
 * decrypted with the stored key for this group channel, and a lock notice replaces the text when
 * there is no key or decryption fails; either way the message is flagged encrypted.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.AppCard
import com.talrerio.app.core.ChatMsg
import com.talrerio.app.core.Group
import com.talrerio.app.core.Hex
import com.talrerio.app.core.Nip44
import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.Repo

/** Reads a kind-9 message; "concord1:" content is opened with the channel key, or shown locked without it. */
fun NostrEvent.toChatMsg(group: Group, channel: String): ChatMsg {
    // Missing positions in the "appcard" tag become empty strings, so a short tag still yields a
    // card.
    val card = tags.firstOrNull { it.getOrNull(0) == "appcard" }
        ?.let { AppCard(it.getOrElse(1) { "" }, it.getOrElse(2) { "" }, it.getOrElse(3) { "" }, it.getOrElse(4) { "" }) }
    if (!content.startsWith("concord1:")) return ChatMsg(pubkey, createdAt, content, false, card)
    val key = Repo.getGroupKey(Repo.groupChannelId(group, channel))
    val text = if (key.isEmpty()) "🔒 Locked message — request the channel key"
        else try { Nip44.decrypt(content.removePrefix("concord1:"), Hex.decode(key)) } catch (_: Exception) { "🔒 Can't open this message with the channel key" }
    return ChatMsg(pubkey, createdAt, text, true, card)
}
