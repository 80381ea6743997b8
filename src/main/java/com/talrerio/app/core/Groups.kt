package com.talrerio.app.core

/** A channel of a group: its id (the c tag) and topic. */
data class ChanDef(val id: String, val topic: String = "")

/** A chat group: [d] is its h tag; [relays] empty means Repo.groupRelays(). */
data class Group(
    val id: String,
    val d: String,
    val name: String,
    val about: String = "",
    val picture: String = "",
    val relays: List<String> = emptyList(),
    val demo: Boolean = false,
    val channels: List<ChanDef> = listOf(ChanDef("general")),
)

/** One chat line; [card] is set when the message carries a mini-app card. */
data class ChatMsg(val pubkey: String, val t: Long, val text: String, val encrypted: Boolean = false, val card: AppCard? = null)
