package com.talrerio.app.core

import java.net.URLDecoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object Nwc {

    // ── State ───────────────────────────────────────────────────
    data class Conn(val walletPk: String, val relay: String, val secret: String)

    enum class Encryption(val tag: String) {
        NIP44_V2("nip44_v2"),
        NIP04("nip04")
    }

    var conn: Conn? = null
        private set
    private var sessionKey: ByteArray? = null
    /** Set once discoverCapabilities() has positively identified the wallet's 13194 info event. */
    var methodsAdvertised = false
        private set

    /** Which content-encryption this wallet accepts — chosen from its 13194 info event. */
    var encryption = Encryption.NIP44_V2
        private set
    var supportedMethods: List<String> = emptyList()
        private set
    private var clientPk = ""

    /** Reply watchdog — an unanswered pay may have already left sats. */
    const val TIMEOUT_MS = 30_000L

    /**
     * Serialises one in-flight wallet call at a time.
     *
     * Replies are correlated to their request by the request event id (`e` tag); serialising
     * keeps `pending` to zero or one entries.
     */
    private val chain = Mutex()

    /**
     * Guarded by `lock`. It is written by callers and read from the relay callback.
     */
    private val pending = LinkedHashMap<String, PendingRequest>()
    private val lock = Any()

    private data class PendingRequest(val method: String, val deferred: CompletableDeferred<JSONObject>)

    private var unsub: (() -> Unit)? = null

    /**
     * Only `conn` is restored. `sessionKey` stays null until listen() runs, so call() fails with
     * "session is not ready" until then.
     */
    fun init() {
        conn = null
        try {
            val p = Store.getObj("xm.nwc.v1") ?: return
            conn = Conn(p.getString("walletPk"), p.getString("relay"), p.getString("secret"))
        } catch (_: Exception) {}
    }

    fun parseNwcUri(uri: String): Conn {
        val u = uri.trim()
        // The scheme is matched ignoring case.
        require(u.startsWith("nostr+walletconnect://", true)) { "Expected a nostr+walletconnect:// URI." }
        val body = u.substringAfter("://")
        val qIdx = body.indexOf("?")
        val wallet = (if (qIdx >= 0) body.substring(0, qIdx) else body).trimStart('/')
        val q = if (qIdx >= 0) body.substring(qIdx + 1) else ""
        val params = q.split("&").mapNotNull {
            val eq = it.indexOf("=")
            // Pairs with no '=' are dropped. With duplicate keys, toMap keeps the last one.
            // URLDecoder turns '+' into a space.
            if (eq < 0) null else it.substring(0, eq) to URLDecoder.decode(it.substring(eq + 1), "UTF-8")
        }.toMap()
        val relay = params["relay"] ?: ""
        // Normalise the secret's case before it is used as a key.
        val secret = (params["secret"] ?: "").lowercase()
        require("^[0-9a-f]{64}$".toRegex().matches(wallet)) { "Bad wallet pubkey in NWC URI." }
        require(relay.startsWith("wss://")) { "NWC URI needs a wss:// relay." }
        require("^[0-9a-f]{64}$".toRegex().matches(secret)) { "Bad secret in NWC URI." }
        require(!relay.contains("@")) { "Relay URL must not contain userinfo" }
        return Conn(wallet, relay, secret)
    }

    fun connected(): Boolean = conn != null

    fun connect(uri: String): Conn {
        val c = parseNwcUri(uri)
        // Clears the previous wallet's cipher, methods and key before the new connection is stored
        // and subscribed.
        supportedMethods = emptyList()
        methodsAdvertised = false
        encryption = Encryption.NIP44_V2
        sessionKey = null
        conn = c
        Store.setObj("xm.nwc.v1", JSONObject().put("walletPk", c.walletPk).put("relay", c.relay).put("secret", c.secret))
        listen()
        return c
    }

    /**
     * Pending calls are failed before `conn` is cleared and the stored connection is deleted.
     */
    fun disconnect() { stopListening(); conn = null; Store.del("xm.nwc.v1") }

    fun stopListening() {
        try { unsub?.invoke() } catch (_: Exception) {}
        unsub = null
        sessionKey = null
        val drained: List<PendingRequest>
        // Snapshot taken under the lock and completed outside it, so waiting callers resume
        // without the lock held.
        synchronized(lock) { drained = pending.values.toList(); pending.clear() }
        for (r in drained) try { r.deferred.completeExceptionally(RuntimeException("Wallet connection closed.")) } catch (_: Exception) {}
    }

    fun listen() {
        try { unsub?.invoke() } catch (_: Exception) {}
        val c = conn ?: return
        val secretBytes = Hex.decode(c.secret)
        clientPk = Hex.encode(Secp.pubkey(secretBytes))
        sessionKey = Nip44.conversationKey(secretBytes, c.walletPk)
        // Subscribe before the first request so a fast reply can't land in the gap, scoped by
        // kind, p-tag and a `since` floor.
        unsub = RelayPool.subscribe(
            listOf(nostrFilter(
                kinds = listOf(23195),
                since = nowSec() - 2 * 60,
                tags = mapOf("p" to listOf(clientPk))
            )),
            listOf(c.relay)
        ) { ev ->
            // A reply that isn't for us or fails to decrypt or parse is dropped, never retried.
            try {
                // The subscription filter already scopes by p-tag. Each event is checked again
                // here against the wallet author and our own key.
                if (ev.pubkey != c.walletPk) return@subscribe
                if (Ev.tagVal(ev, "p") != clientPk) return@subscribe
                // Null after stopListening(), so events that are still in flight are dropped.
                val sk = sessionKey ?: return@subscribe
                val raw = when (encryption) {
                    // Replies are decrypted with the mode currently selected, the same one
                    // requests are sent with.
                    Encryption.NIP04 -> Nip04.decrypt(ev.content, Hex.decode(c.secret), c.walletPk)
                    Encryption.NIP44_V2 -> Nip44.decrypt(ev.content, sk)
                }
                val msg = JSONObject(raw)
                val reqId = Ev.tagVal(ev, "e")
                // Without an `e` tag, a reply cannot be matched to a request.
                if (reqId.isEmpty()) return@subscribe
                // One-shot: remove the pending entry before completing it.
                val req = synchronized(lock) { pending.remove(reqId) } ?: return@subscribe
                complete(req, msg)
            } catch (_: Exception) {}
        }
    }

    private fun complete(req: PendingRequest, msg: JSONObject) {
        if (msg.has("error") && !msg.isNull("error")) {
            val e = msg.opt("error")
            // Uses `message` first, then `code`. For example, {"code":"RATE_LIMITED"} gives
            // "RATE_LIMITED".
            val msgText = if (e is JSONObject) e.optString("message", e.optString("code", "wallet error")) else e.toString()
            req.deferred.completeExceptionally(RuntimeException(msgText))
            return
        }
        // Pin structurally: reject a non-matching/absent result_type. (NWC's own request→response
        // method pinning, independent of request-id correlation.)
        val rt = msg.optString("result_type", "")
        if (rt.isEmpty()) {
            req.deferred.completeExceptionally(RuntimeException(
                "Wallet reply had no result_type — treating the ${req.method} request as failed."))
            return
        }
        if (rt != req.method) {
            req.deferred.completeExceptionally(RuntimeException(
                "Wallet answered '$rt' for a '${req.method}' request."))
            return
        }
        if (!msg.has("result")) {
            req.deferred.completeExceptionally(RuntimeException("Wallet reply had no result."))
            return
        }
        val r = msg.opt("result")
        // A non-object result is wrapped; for example, 5 becomes {"value":"5"}.
        req.deferred.complete(if (r is JSONObject) r else JSONObject().put("value", r?.toString() ?: ""))
    }

    /**
     * Reads the method list from the 13194 `content`: a JSON array, a JSON string, or, when the
     * content isn't JSON or has no `methods`, a bare comma/space-delimited list.
     */
    private fun methodsFromInfoContent(content: String): List<String> {
        if (content.isBlank()) return emptyList()
        val json = try { JSONObject(content) } catch (_: Exception) { null }
        if (json != null) {
            val arr = json.optJSONArray("methods")
            if (arr != null) return (0 until arr.length()).mapNotNull { i -> arr.optString(i, "").ifEmpty { null } }
            val m = json.optString("methods", "").ifEmpty { null }
            if (m != null) return m.split(Regex("[,\\s]+")).filter { it.isNotEmpty() }
        }
        // Some wallets put the method list in the content as a bare, space-delimited string.
        return content.split(Regex("[,\\s]+")).filter { it.matches(Regex("^[a-z_]+$")) }
    }

    /** The 13194 `content` carries the encryption modes as a JSON array or a space-delimited JSON string. */
    private fun contentModes(content: String): List<String> = try {
        val o = JSONObject(content)
        val arr = o.optJSONArray("encryption")
        if (arr != null) (0 until arr.length()).mapNotNull { i -> arr.optString(i, "").ifEmpty { null } }
        else o.optString("encryption", "").split(Regex("\\s+")).filter { it.isNotEmpty() }
    } catch (_: Exception) { emptyList() }

    /**
     * Reads the wallet's kind-13194 capability event: the RPC methods it serves and the content
     * encryption it accepts. Returns true only when a valid event was found and its encryption
     * was understood.
     */
    suspend fun discoverCapabilities(): Boolean = withContext(Dispatchers.IO) {
        val c = conn ?: return@withContext false
        // Filtered by wallet author and kind only.
        val events = try {
            RelayPool.queryOne(
                nostrFilter(listOf(13194), authors = listOf(c.walletPk), limit = 1),
                listOf(c.relay),
                5000L
            )
        } catch (_: Exception) { null }
        // Only the first event that both verifies and is authored by the wallet is used.
        val ev = events?.firstOrNull { Ev.verify(it) && it.pubkey == c.walletPk }
        // No valid info event means no method list and no declared encryption: reset to the
        // default encryption and report failure.
        if (ev == null) { encryption = Encryption.NIP44_V2; return@withContext false }
        // A single `method` tag may hold several space-separated names.
        val tagMethods = Ev.tagVals(ev, "method").flatMap { it.split(Regex("\\s+")) }.filter { it.isNotEmpty() }
        val contentMethods = methodsFromInfoContent(ev.content)
        // Tag methods come first. Duplicates from tags and content are merged.
        supportedMethods = (tagMethods + contentMethods).distinct()
        methodsAdvertised = true
        // Choose the content encryption. NIP-44 v2 wins when offered, then NIP-04. When the event
        // declares modes and neither is offered, the only mode left is one this app cannot
        // produce — fail rather than send a request the wallet would discard.
        // No declaration at all is a legacy info event, so fall back to NIP-04.
        val modes = ((Ev.tagVals(ev, "encryption").flatMap { it.split(Regex("\\s+")) } +
            contentModes(ev.content)).map { it.lowercase() }).distinct()
        encryption = when {
            modes.contains("nip44_v2") -> Encryption.NIP44_V2
            modes.contains("nip44") -> Encryption.NIP44_V2   // treated as nip44_v2
            modes.contains("nip04") -> Encryption.NIP04
            modes.isNotEmpty() -> throw IllegalStateException(
                "Wallet advertises encryption this app cannot use (${modes.joinToString()}).")
            else -> Encryption.NIP04
        }
        true
    }

    /**
     * Before discovery succeeds, every method is allowed.
     */
    fun supports(method: String): Boolean =
        if (!methodsAdvertised) true else supportedMethods.contains(method)

    suspend fun call(method: String, params: JSONObject = JSONObject()): JSONObject {
        val c = conn ?: throw IllegalStateException("No NWC wallet connected.")
        chain.withLock {
            // Re-check under the lock: disconnect() can run while this call is queued behind
            // another one, after the entry check above.
            val sk = sessionKey ?: throw IllegalStateException("Wallet session is not ready — reconnect the wallet.")
            // Discovery runs inside `chain`, so `encryption` cannot change between choosing the
            // cipher and sending the request. Its failures are swallowed here, except the
            // unsupported-encryption refusal, which fails the call.
            if (supportedMethods.isEmpty()) try { discoverCapabilities() } catch (e: Exception) { if (e is IllegalStateException) throw e }
            // If discovery fails, `methodsAdvertised` stays false and `supports()` lets the call
            // through; the wallet's own reply (or its absence) is then the real gate.
            if (!supports(method)) throw RuntimeException("This wallet doesn't advertise '$method'. Supported: ${supportedMethods.joinToString()}.")
            val deferred = CompletableDeferred<JSONObject>()
            var reqId: String? = null
            try {
                val secretBytes = Hex.decode(c.secret)
                val reqJson = JSONObject().put("method", method).put("params", params).toString()
                val content = when (encryption) {
                    Encryption.NIP04 -> Nip04.encrypt(reqJson, secretBytes, c.walletPk)
                    Encryption.NIP44_V2 -> Nip44.encrypt(reqJson, sk, random32())
                }
                // Declare the content encryption on the request so the wallet decrypts with the
                // right cipher.
                val unsigned = UnsignedEvent(23194, content,
                    mutableListOf(listOf("p", c.walletPk), listOf("encryption", encryption.tag)))
                val ev = Ev.finalize(unsigned, secretBytes)
                reqId = ev.id
                // Registered before publishing so that a reply arriving straight after publish()
                // finds its entry instead of being dropped.
                synchronized(lock) { pending[ev.id] = PendingRequest(method, deferred) }
                RelayPool.publish(ev, listOf(c.relay))
            } catch (e: Exception) {
                // reqId is only set once the event is signed, so a failure during encryption or
                // signing leaves nothing to remove.
                reqId?.let { id -> synchronized(lock) { pending.remove(id) } }
                throw e
            }
            try {
                return withTimeout(TIMEOUT_MS) { deferred.await() }
            } catch (_: TimeoutCancellationException) {
                // A pay may already have gone through, so the outcome is reported as unknown.
                throw RuntimeException("No answer from the wallet within ${TIMEOUT_MS / 1000}s — the outcome is unknown. Check your wallet history before trying again.")
            } finally {
                // Always clears the entry, so a reply arriving after the 30 s timeout finds
                // nothing in `pending` and is ignored.
                reqId?.let { id -> synchronized(lock) { pending.remove(id) } }
                if (deferred.isActive) deferred.cancel()
            }
        }
    }

    suspend fun getBalanceMsats(): Long {
        val r = call("get_balance"); val b = r.opt("balance")
        // Accepts a number or a numeric string. For example, "21000" becomes 21000.
        return when (b) { is Number -> b.toLong(); else -> b?.toString()?.toLongOrNull() ?: throw IllegalStateException("Wallet returned a balance that isn't a number.") }
    }

    // ── High-level helpers ──────────────────────────────────────

    suspend fun payInvoice(invoice: String): JSONObject {
        // The parsed value is discarded; only whether parsing throws matters.
        try { Bolt11.parse(invoice) } catch (e: Exception) {
            // Refuse before signing anything — an invoice that can't be parsed has no business
            // being handed to the wallet.
            throw RuntimeException("Refusing to pay: unusable invoice (${e.message}).")
        }
        return call("pay_invoice", JSONObject().put("invoice", invoice))
    }

    suspend fun makeInvoice(amountMsats: Long, memo: String = "XM Arcade"): JSONObject {
        // Zero and negative amounts are rejected before any request is signed.
        require(amountMsats > 0) { "Amount must be greater than zero" }
        val params = JSONObject().put("amount", amountMsats)
        // An empty memo leaves `description` out altogether.
        if (memo.isNotEmpty()) params.put("description", memo)
        return call("make_invoice", params)
    }

    suspend fun lookupInvoice(invoice: String): JSONObject =
        call("lookup_invoice", JSONObject().put("invoice", invoice))
}
