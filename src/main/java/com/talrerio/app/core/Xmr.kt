/*
 * Links the app to a Monero wallet. cfg and mode hold the connection settings: load reads them,
 * and saveCfg and saveMode write them. call sends JSON-RPC 2.0 to cfg.url. A send takes several
 * steps: transferPrepare has the wallet build and sign a transfer without relaying it, TxJournal
 * records it with a hash of its tx_metadata and approves it later, and relayTx relays only an
 * approved entry whose address, amount and hash all match.
 */
package com.talrerio.app.core

import org.json.JSONArray
import org.json.JSONObject

/** Monero wallet link: JSON-RPC to monero-wallet-rpc, or an external wallet app. */
object Xmr {
    class Cfg(var url: String = "", var user: String = "", var pass: String = "", var label: String = "")
    val cfg = Cfg()
    /**
     * null when no mode is chosen. With "external", address returns cfg.label instead of calling
     * the wallet.
     */
    var mode: String? = null
    /**
     * The JVM name keeps this from clashing with the property's own generated setMode setter.
     */
    @JvmName("changeMode") fun setMode(m: String?) { mode = m }

    /** Reads the saved link back; run at each boot (from Repo.init, after Store.init). */
    fun load() {
        val o = Store.getObj("xm.xmr.v1") ?: JSONObject()
        cfg.url = o.optString("url"); cfg.user = o.optString("user"); cfg.pass = o.optString("pass"); cfg.label = o.optString("label")
        mode = Store.getStr("xm.xmr.mode.v1").ifEmpty { null }
    }

    fun saveCfg() {
        Store.setObj("xm.xmr.v1", JSONObject().put("url", cfg.url).put("user", cfg.user).put("pass", cfg.pass).put("label", cfg.label))
    }

    /**
     * A null mode deletes the stored key. load turns an empty stored value back into null.
     */
    fun saveMode() { mode?.let { Store.setStr("xm.xmr.mode.v1", it) } ?: Store.del("xm.xmr.mode.v1") }

    /** One JSON-RPC 2.0 call to the wallet; a 401 is answered once with the wallet's Digest challenge. */
    private suspend fun call(method: String, params: JSONObject = JSONObject()): JSONObject {
        val body = JSONObject().put("jsonrpc", "2.0").put("id", "0").put("method", method).put("params", params)
        var r = Net.request(cfg.url, "POST", body)
        // WWW-Authenticate headers are matched case-insensitively, and the first challenge
        // RpcDigest supports is used for a single retry. A second 401 ends in the error below.
        if (r.code == 401) {
            val ch = r.headers.filterKeys { it.equals("WWW-Authenticate", true) }.values.flatten()
                .mapNotNull { RpcDigest.parseChallenge(it) }.firstOrNull { RpcDigest.supports(it) } ?: throw RuntimeException("HTTP 401 unauthorized")
            val auth = RpcDigest.authorizationHeader(cfg.user, cfg.pass, "POST", RpcDigest.requestUri(cfg.url), ch, RpcDigest.newClientNonce())
            r = Net.request(cfg.url, "POST", body, mapOf("Authorization" to auth))
        }
        if (!r.isSuccessful) throw RuntimeException(if (r.code == 401) "HTTP 401 unauthorized" else "HTTP ${r.code}")
        // A body that is not JSON makes the parser throw. A JSON-RPC error object becomes an
        // exception with its message, and a missing result gives an empty object.
        val o = JSONObject(r.body)
        o.optJSONObject("error")?.let { throw RuntimeException("Wallet rejected: ${it.optString("message")}") }
        return o.optJSONObject("result") ?: JSONObject()
    }

    suspend fun status(): JSONObject = call("get_version")

    /** The wallet's primary address; in external mode the address saved for the wallet app. */
    suspend fun address(): JSONObject =
        if (mode == "external") JSONObject().put("address", cfg.label) else call("get_address", JSONObject().put("account_index", 0))

    /** Builds and signs the transfer without relaying it; the reply carries fee and tx_metadata. */
    suspend fun transferPrepare(dest: String, piconero: Long): JSONObject = call("transfer", JSONObject()
        .put("destinations", JSONArray().put(JSONObject().put("amount", piconero).put("address", dest)))
        .put("account_index", 0).put("do_not_relay", true).put("get_tx_metadata", true))

    /** Relays a prepared tx, only as the journal recorded and approved it. */
    suspend fun relayTx(id: String, meta: String, address: String, piconero: Long): JSONObject {
        val e = TxJournal.find(id) ?: throw IllegalStateException("Transaction no longer on record")
        if (e.optString("state") != "approved") throw IllegalStateException("Transaction not approved")
        // The journal keeps only the hash of meta, so meta is compared by hash. A different
        // address or amount throws before the wallet is called.
        if (e.optString("address") != address || e.optLong("piconero") != piconero || e.optString("meta") != TxJournal.hash(meta))
            throw IllegalStateException("Transaction does not match what was approved")
        return call("relay_tx", JSONObject().put("hex", meta))
    }

    fun paymentUri(address: String, piconero: Long?): String = Units.moneroPaymentUri(address, piconero)

    fun disconnect() {
        // Clears the settings in memory and removes the stored mode.
        cfg.url = ""; cfg.user = ""; cfg.pass = ""; cfg.label = ""
        mode = null; saveMode()
    }

    /** Prepared, approved and unknown-outcome sends, kept in Store (the newest 50). */
    object TxJournal {
        data class Entry(val id: String, val address: String, val piconero: Long, val fee: Long, val state: String, val at: Long, val reason: String = "")
        private const val KEY = "xm.xmr.journal.v1"

        /**
         * Hex SHA-256 of meta's UTF-8 bytes.
         */
        internal fun hash(meta: String) = Hex.encode(Sha.sha256(meta.toByteArray()))
        private fun all(): List<JSONObject> = Store.getArr(KEY)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
        internal fun find(id: String): JSONObject? = all().firstOrNull { it.optString("id") == id }
        private fun put(o: JSONObject) {
            // Drops any entry with the same id and keeps the 49 newest others before appending, so
            // the journal holds at most 50 entries with the newest last.
            val l = all().filter { it.optString("id") != o.optString("id") }.takeLast(49) + o
            if (!Store.setArr(KEY, JSONArray(l))) throw IllegalStateException("Could not write the transaction journal")
        }

        fun prepared(dest: String, piconero: Long, fee: Long, meta: String): Entry {
            // A 16-hex-character id. The entry starts as prepared, and the tx_metadata is kept
            // only as its hash.
            val e = Entry(Hex.encode(random32()).take(16), dest, piconero, fee, "prepared", nowSec())
            put(JSONObject().put("id", e.id).put("address", dest).put("piconero", piconero).put("fee", fee)
                .put("state", e.state).put("at", e.at).put("meta", hash(meta)))
            return e
        }

        fun approve(id: String) = mark(id, "approved", "")
        fun unknown(id: String, reason: String) = mark(id, "unknown", reason)
        /**
         * Changes the found entry's state and reason and writes it back through put, which moves
         * it to the end. An unknown id throws.
         */
        private fun mark(id: String, state: String, reason: String) {
            put((find(id) ?: throw IllegalStateException("Transaction no longer on record")).put("state", state).put("reason", reason))
        }
    }
}
