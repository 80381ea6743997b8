package com.talrerio.app.core

import org.json.JSONObject

/** The signed-in identity: a local key, or a NIP-46 remote signer ("bunker"). */
object Signer {
    /** A nostrconnect:// pairing offer: a fresh client key and secret on [relay]. */
    class Pairing(val relay: String = RelayPool.relays.first()) {
        val clientSk: ByteArray = random32()
        val secret: String = Hex.encode(random32()).take(16)
        val uri: String get() = "nostrconnect://${Hex.encode(Secp.pubkey(clientSk))}?relay=${java.net.URLEncoder.encode(relay, "UTF-8")}&secret=$secret&name=XM"
    }

    var pubkey: String? = null
        private set
    /** "local" or "bunker"; "" when signed out. */
    var method: String = ""
        private set
    var localSk: ByteArray? = null
        private set

    fun isSignedIn(): Boolean = pubkey != null

    fun createLocal() = loginLocal(random32())

    fun loginLocal(sk: ByteArray) {
        val pk = Hex.encode(Secp.pubkey(sk))
        if (pubkey != null && pubkey != pk) logout()
        if (!Store.setObj("xm.session.v1", JSONObject().put("method", "local").put("sk", Hex.encode(sk)))) throw IllegalStateException("Could not store the key securely")
        localSk = sk.copyOf(); pubkey = pk; method = "local"
    }

    /** An nsec1… or 64-hex secret key. */
    fun loginLocalInput(input: String) {
        val s = input.trim()
        val hex = when {
            s.startsWith("nsec1") -> Nip19.decode(s)?.takeIf { it.type == "nsec" }?.dataHex ?: throw IllegalArgumentException("Invalid nsec")
            s.matches(Regex("^[0-9a-fA-F]{64}$")) -> s.lowercase()
            else -> throw IllegalArgumentException("Expected an nsec or a 64-character hex key")
        }
        loginLocal(Hex.decode(hex))
    }

    suspend fun loginBunkerUri(uri: String) { TODO() }

    suspend fun pairNewSigner(p: Pairing, onStatus: (String) -> Unit) { TODO() }

    /** Restores the stored session; false when there is none. */
    fun restoreSession(): Boolean {
        localSk = null; pubkey = null; method = ""
        val o = Store.getObj("xm.session.v1") ?: return false
        when (o.optString("method")) {
            "local" -> { val sk = Hex.decode(o.getString("sk")); localSk = sk; pubkey = Hex.encode(Secp.pubkey(sk)); method = "local" }
            else -> return false
        }
        return true
    }

    fun logout() {
        AppScope.cancelAccountJobs()
        Store.del("xm.session.v1")
        localSk?.let { SecureStore.wipeByteArray(it) }
        localSk = null; pubkey = null; method = ""
    }

    suspend fun signEvent(kind: Int, content: String, tags: List<List<String>> = emptyList()): NostrEvent {
        val u = UnsignedEvent(kind, content, tags)
        localSk?.let { return Ev.finalize(u, it) }
        throw IllegalStateException("Not signed in")
    }
}
