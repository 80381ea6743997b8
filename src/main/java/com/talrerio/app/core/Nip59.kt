package com.talrerio.app.core

import org.json.JSONArray
import org.json.JSONObject

object Nip59 {
    /**
     * Timestamps are pushed back by a random 0 to 172800 seconds (up to two days), so seal and
     * wrap times do not reveal when the rumor was made.
     */
    private fun fuzzed(): Long = nowSec() - SECURE_RANDOM.nextInt(2 * 24 * 3600 + 1)

    /**
     * Wrap a rumor into a NIP-59 gift wrap addressed to recipientPub.
     * Auto-fills created_at/id/pubkey of the unsigned rumor; the seal is signed by the sender,
     * the wrap by a fresh ephemeral key.
     */
    fun wrap(
        rumorKind: Int,
        rumorContent: String,
        rumorTags: List<List<String>>,
        senderSk: ByteArray,
        recipientPub: String
    ): NostrEvent {
        val senderPub = Hex.encode(Secp.pubkey(senderSk))
        val now = nowSec()
        // The rumor gets an id but no signature, so it stays unsigned.
        val rumorId = Ev.computeId(senderPub, now, rumorKind, rumorTags, rumorContent)
        val rumorObj = JSONObject()
            .put("id", rumorId)
            .put("pubkey", senderPub)
            .put("created_at", now)
            .put("kind", rumorKind)
            .put("tags", JSONArray(rumorTags.map { JSONArray(it) }))
            .put("content", rumorContent)
        val rumorJson = rumorObj.toString()

        // seal: kind 13, empty tags, signed by the sender
        val sealContent = Nip44.encryptRandom(rumorJson, Nip44.conversationKey(senderSk, recipientPub))
        val seal = Ev.finalize(
            UnsignedEvent(kind = 13, content = sealContent, tags = emptyList(), createdAt = fuzzed()),
            senderSk
        )

        // wrap: kind 1059, ephemeral sender, p tag
        val ephemSk = random32()
        val wrapContent = Nip44.encryptRandom(Ev.toJsonString(seal), Nip44.conversationKey(ephemSk, recipientPub))
        return Ev.finalize(
            UnsignedEvent(
                kind = 1059,
                content = wrapContent,
                tags = listOf(listOf("p", recipientPub)),
                createdAt = fuzzed()
            ),
            ephemSk
        )
    }

    /**
     * Unwrap and validate. Returns the rumor on success, null on any validation failure.
     * No logging — failures must be quiet.
     */
    fun unwrap(wrap: NostrEvent, recipientSk: ByteArray): NostrEvent? {
        // Bad hex, malformed JSON or failed decryption all throw and end as null.
        try {
            val recipientPub = Hex.encode(Secp.pubkey(recipientSk))
            if (wrap.kind != 1059) return null
            if (!Ev.verify(wrap)) return null
            // recipient must be addressed
            if (!Ev.tagVals(wrap, "p").contains(recipientPub)) return null
            val sealJson = Nip44.decrypt(wrap.content, Nip44.conversationKey(recipientSk, wrap.pubkey))
            val seal = Ev.fromJson(JSONObject(sealJson)) ?: return null
            if (seal.kind != 13) return null
            if (!Ev.verify(seal)) return null
            val rumorJson = Nip44.decrypt(seal.content, Nip44.conversationKey(recipientSk, seal.pubkey))
            val rumor = Ev.fromJson(JSONObject(rumorJson)) ?: return null
            // rumor integrity: id matches, author matches seal, reject wraps/seals inside
            val computed = Ev.computeId(rumor.pubkey, rumor.createdAt, rumor.kind, rumor.tags, rumor.content)
            if (computed != rumor.id) return null
            // Without this, a seal signer could pass off a rumor claiming another author.
            if (rumor.pubkey != seal.pubkey) return null
            if (wrap.pubkey.isEmpty() || seal.pubkey.isEmpty()) return null
            if (wrap.content.length > 100000) return null
            if (seal.content.length > 100000) return null
            // A wrap or seal nested inside the rumor is refused.
            if (rumor.kind == 1059 || rumor.kind == 13) return null
            return rumor
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Same as [unwrap] but, when [expectedRecipient] is given, also requires that the
     * public key of [recipientSk] equals it.
     */
    fun unwrapWithRecipientCheck(wrap: NostrEvent, recipientSk: ByteArray, expectedRecipient: String? = null): NostrEvent? {
        val rumor = unwrap(wrap, recipientSk) ?: return null
        if (expectedRecipient != null) {
            val recipientPub = Hex.encode(Secp.pubkey(recipientSk))
            if (recipientPub != expectedRecipient) return null
        }
        return rumor
    }
}
