/*
 * Holds the signed-in identity and signs events with it, either with a local secret key or by
 * sending NIP-46 requests to a remote signer over relays. Every login path writes the session to
 * Store under xm.session.v1 before it sets pubkey, method, localSk and remote. restoreSession
 * rebuilds those fields from that record, and logout clears both the record and the fields.
 * signEvent uses localSk when there is one; otherwise it goes through Remote.call, which publishes
 * an encrypted kind-24133 request and waits for the reply with the same id on the Remote's
 * subscription.
 */
package com.talrerio.app.core

import java.io.IOException
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/** The signed-in identity: a local key, or a NIP-46 remote signer ("bunker"). */
object Signer {
    /** A nostrconnect:// pairing offer: a fresh client key and secret on [relay]. */
    class Pairing(val relay: String = RelayPool.relays.first()) {
        /**
         * A fresh client key for each pairing. Its pubkey goes in the uri and is the p tag that
         * replyFilter watches.
         */
        val clientSk: ByteArray = random32()
        /**
         * A signer proves it saw this offer by returning this value as its result, which
         * pairNewSigner checks.
         */
        val secret: String = Hex.encode(random32()).take(16)
        val uri: String get() = "nostrconnect://${Hex.encode(Secp.pubkey(clientSk))}?relay=${java.net.URLEncoder.encode(relay, "UTF-8")}&secret=$secret&name=XM"
    }

    /** A NIP-46 session: our client key, the signer's key and relays; its replies arrive on one live subscription. */
    private class Remote(val clientSk: ByteArray, val signerPk: String, val relays: List<String>) {
        val conv = Nip44.conversationKey(clientSk, signerPk)
        val pending = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
        /**
         * The subscription opens as soon as a Remote is built. Events from any key other than
         * signerPk are ignored, replies that fail to decrypt or parse are dropped, and a valid
         * reply completes and removes the pending entry with its id.
         */
        val close = RelayPool.subscribe(listOf(replyFilter(clientSk)), relays) { e ->
            if (e.pubkey == signerPk) try { JSONObject(Nip44.decrypt(e.content, conv)).let { pending.remove(it.optString("id"))?.complete(it) } } catch (_: Exception) {}
        }

        suspend fun call(method: String, vararg params: String): String {
            val id = uid()
            // The deferred is registered before publishing, so a fast reply still finds it.
            val d = CompletableDeferred<JSONObject>().also { pending[id] = it }
            try {
                val req = JSONObject().put("id", id).put("method", method).put("params", JSONArray(params.toList()))
                val ev = Ev.finalize(UnsignedEvent(24133, Nip44.encryptRandom(req.toString(), conv), listOf(listOf("p", signerPk))), clientSk)
                if (!RelayPool.publish(ev, relays).ok) throw IOException("No relay took the request")
                // Waits up to 60 s. On timeout, error or success, the finally removes the id, so
                // pending does not grow.
                val r = withTimeoutOrNull(60_000) { d.await() } ?: throw IOException("The signer did not answer")
                // A non-empty error field becomes an IOException with the signer's text. Otherwise
                // the result is returned, or "" when it is absent.
                r.optString("error").takeIf { it.isNotEmpty() }?.let { throw IOException(it) }
                return r.optString("result")
            } finally { pending.remove(id) }
        }
    }
    private var remote: Remote? = null

    private fun replyFilter(clientSk: ByteArray) = nostrFilter(kinds = listOf(24133), tags = mapOf("p" to listOf(Hex.encode(Secp.pubkey(clientSk)))))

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
        // Switching to a different key logs the old account out first and cancels its jobs.
        // Signing in again with the same key keeps them.
        if (pubkey != null && pubkey != pk) logout()
        if (!Store.setObj("xm.session.v1", JSONObject().put("method", "local").put("sk", Hex.encode(sk)))) throw IllegalStateException("Could not store the key securely")
        // Keeps a copy, so wiping it later leaves the caller's array untouched. The fields change
        // only after the session record is written.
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

    /** bunker://<signer pubkey>?relay=…&secret=…: connects with the secret, then asks for the user's key. */
    suspend fun loginBunkerUri(uri: String) {
        val m = Regex("^bunker://([0-9a-f]{64})\\??(.*)$").find(uri) ?: throw IllegalArgumentException("Not a bunker:// URI")
        // Pairs without '=' are skipped and values are URL-decoded. Repeated relay parameters give
        // several relays.
        val q = m.groupValues[2].split('&').filter { '=' in it }.map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val relays = q.filter { it.first == "relay" }.map { it.second }.ifEmpty { throw IllegalArgumentException("The URI names no relay") }
        // connect sends the signer pubkey and the URI's secret, or "" when the URI has none.
        startRemote(Remote(random32(), m.groupValues[1], relays)) { it.call("connect", it.signerPk, q.firstOrNull { p -> p.first == "secret" }?.second ?: "") }
    }

    /** Waits for a signer to answer [p]'s nostrconnect:// offer with its secret, then signs in through it. */
    suspend fun pairNewSigner(p: Pairing, onStatus: (String) -> Unit) {
        val f = replyFilter(p.clientSk)
        val signer = CompletableDeferred<String>()
        val close = RelayPool.subscribe(listOf(f), listOf(p.relay)) { e ->
            val r = try { JSONObject(Nip44.decrypt(e.content, Nip44.conversationKey(p.clientSk, e.pubkey))) } catch (_: Exception) { null }
            // A reply counts only if its decrypted result equals our secret. The sender's pubkey
            // then becomes the signer key.
            if (r?.optString("result") == p.secret) signer.complete(e.pubkey)
        }
        try {
            // The relay answers this query on the same connection after the subscription above, so it is live now.
            RelayPool.queryOne(f, listOf(p.relay), 5_000)
            onStatus("waiting")
            // There is no timeout here: it waits until a matching reply arrives or the coroutine
            // is cancelled. The finally closes this pairing subscription, and the Remote opens its
            // own.
            val signerPk = signer.await()
            onStatus("approved")
            startRemote(Remote(p.clientSk, signerPk, listOf(p.relay))) {}
        } finally { close() }
    }

    private suspend fun startRemote(r: Remote, connect: suspend (Remote) -> Unit) {
        // On any failure the new Remote's subscription is closed and the error rethrown.
        try {
            connect(r)
            // Anything but 64 lowercase hex fails the login.
            val pk = r.call("get_public_key").takeIf { it.matches(Regex("^[0-9a-f]{64}$")) } ?: throw IOException("The signer sent no public key")
            if (pubkey != null && pubkey != pk) logout()
            val o = JSONObject().put("method", "bunker").put("clientSk", Hex.encode(r.clientSk)).put("signer", r.signerPk).put("relays", JSONArray(r.relays)).put("pubkey", pk)
            if (!Store.setObj("xm.session.v1", o)) throw IllegalStateException("Could not store the session securely")
            // The previous remote is closed and the previous local key wiped only after the new
            // session is stored.
            remote?.close?.invoke(); localSk?.let { SecureStore.wipeByteArray(it) }
            remote = r; localSk = null; pubkey = pk; method = "bunker"
        } catch (e: Exception) { r.close(); throw e }
    }

    /** Restores the stored session; false when there is none. */
    fun restoreSession(): Boolean {
        // The in-memory identity is cleared first, so a missing or unknown record leaves the app
        // signed out and returns false.
        remote?.close?.invoke(); remote = null
        localSk = null; pubkey = null; method = ""
        val o = Store.getObj("xm.session.v1") ?: return false
        when (o.optString("method")) {
            "local" -> { val sk = Hex.decode(o.getString("sk")); localSk = sk; pubkey = Hex.encode(Secp.pubkey(sk)); method = "local" }
            "bunker" -> {
                val rs = o.getJSONArray("relays").let { a -> (0 until a.length()).map { a.getString(it) } }
                // The account pubkey comes from the record without asking the signer, and building
                // the Remote opens its reply subscription right away.
                remote = Remote(Hex.decode(o.getString("clientSk")), o.getString("signer"), rs); pubkey = o.getString("pubkey"); method = "bunker"
            }
            else -> return false
        }
        return true
    }

    fun logout() {
        // Account jobs are cancelled before the key and session go away.
        AppScope.cancelAccountJobs()
        Store.del("xm.session.v1")
        localSk?.let { SecureStore.wipeByteArray(it) }
        remote?.close?.invoke()
        remote = null; localSk = null; pubkey = null; method = ""
    }

    suspend fun signEvent(kind: Int, content: String, tags: List<List<String>> = emptyList()): NostrEvent {
        val u = UnsignedEvent(kind, content, tags)
        localSk?.let { return Ev.finalize(u, it) }
        remote?.let { r ->
            val o = JSONObject().put("kind", kind).put("content", content).put("tags", JSONArray(tags.map { JSONArray(it) })).put("created_at", u.createdAt)
            // The reply is kept only if it parses, its signature verifies, and its pubkey and kind
            // match the signed-in key and the requested kind. The created_at from u is sent along
            // with the request.
            return Ev.fromJson(JSONObject(r.call("sign_event", o.toString())))?.takeIf { Ev.verify(it) && it.pubkey == pubkey && it.kind == kind }
                ?: throw IllegalStateException("The signer sent a bad event")
        }
        throw IllegalStateException("Not signed in")
    }
}
