/*
 * Keeps at most one WebSocket per relay URL and routes incoming frames by subscription id to
 * handlers held on each connection. Publishes and one-shot queries first wait for a connection to
 * open, then send, then wait for OK or EOSE within a time limit. Live subscriptions are also
 * recorded in live, so a replacement connection re-registers their handlers and resends their REQ
 * when it opens. init loads the relay lists, and they are saved to Store whenever set.
 */
package com.talrerio.app.core

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** WebSocket connections to the relays: publish, one-shot queries and live subscriptions. */
object RelayPool {
    val DEFAULT_RELAYS = listOf("wss://relay.damus.io", "wss://nos.lol", "wss://relay.primal.net")
    val GROUP_RELAYS_DEFAULT = listOf("wss://groups.0xchat.com")

    var relays: List<String> = DEFAULT_RELAYS
        private set
    var groupRelays: List<String> = GROUP_RELAYS_DEFAULT
        private set

    /**
     * Values are "connecting", "live" or "down", set by each connection as its state changes.
     */
    private val _status = MutableStateFlow<Map<String, String>>(emptyMap())
    val status: StateFlow<Map<String, String>> = _status

    /**
     * A dead entry stays here until conn() replaces it.
     */
    private val conns = ConcurrentHashMap<String, Conn>()
    /** Live subscriptions by relay, sent again when a relay reconnects. */
    private val live = ConcurrentHashMap<String, MutableMap<String, Sub>>()

    fun init() {
        val o = Store.getObj("xm.relays.v1")
        // A missing or empty stored list falls back to the defaults.
        relays = o?.optJSONArray("relays")?.let { a -> (0 until a.length()).map { a.getString(it) } }?.ifEmpty { null } ?: DEFAULT_RELAYS
        groupRelays = o?.optJSONArray("groupRelays")?.let { a -> (0 until a.length()).map { a.getString(it) } }?.ifEmpty { null } ?: GROUP_RELAYS_DEFAULT
    }

    /**
     * The JvmName keeps this from clashing on the JVM with the property's own getRelays getter.
     */
    @JvmName("currentRelays") fun getRelays(): List<String> = relays

    fun setRelays(list: List<String>) { relays = list; save() }

    fun setGroupRelays(list: List<String>) { groupRelays = list; save() }

    private fun save() {
        Store.setObj("xm.relays.v1", JSONObject().put("relays", JSONArray(relays)).put("groupRelays", JSONArray(groupRelays)))
    }

    /** Only the listed relays have a status: it is what the relay counter counts. */
    private fun setStatus(url: String, s: String) { if (url in relays) _status.value = _status.value + (url to s) }

    /** Connects to every listed relay so [status] tells which are live; drops relays no longer listed. */
    fun refreshProbes() {
        _status.value = _status.value.filterKeys { it in relays }
        // A connection kept open while its relay was unlisted counts again; one that can't be made counts as down.
        for (u in relays) try { conn(u).let { if (it.opened.isCompleted && !it.dead) setStatus(u, "live") } } catch (_: Exception) { setStatus(u, "down") }
    }

    /**
     * compute makes the check and the replacement of a missing or dead connection one atomic step
     * per URL.
     */
    private fun conn(url: String): Conn = conns.compute(url) { _, c -> if (c == null || c.dead) Conn(url) else c }!!

    private class Conn(val url: String) : WebSocketListener() {
        @Volatile var dead = false
        val opened = CompletableDeferred<Boolean>()
        val handlers = ConcurrentHashMap<String, (JSONArray) -> Unit>()
        val oks = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
        /**
         * Declared before init, so the socket is requested as soon as a Conn is built.
         */
        val ws: WebSocket = Net.client.newWebSocket(Request.Builder().url(url).build(), this)

        init {
            RelayPool.setStatus(url, "connecting")
            // Picks up live subscriptions already recorded for this URL, so a replacement
            // connection keeps delivering their events.
            live[url]?.values?.forEach { handlers[it.id] = handlerFor(it) }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            opened.complete(true)
            RelayPool.setStatus(url, "live")
            // Resends every live subscription's REQ with all its filters, including subscriptions
            // added while the socket was connecting.
            live[url]?.values?.forEach { s -> send(JSONArray().put("REQ").put(s.id).apply { s.filters.forEach { put(it) } }) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not JSON arrays are ignored.
            val a = try { JSONArray(text) } catch (_: Exception) { return }
            when (a.optString(0)) {
                "EVENT", "EOSE", "CLOSED" -> handlers[a.optString(1)]?.invoke(a)
                "OK" -> oks.remove(a.optString(1))?.complete(a.optBoolean(2))
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = down()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = down()

        /**
         * Fails every publish still waiting for OK, and marks the connection dead so the next
         * conn() builds a new one.
         */
        private fun down() {
            dead = true
            opened.complete(false)
            RelayPool.setStatus(url, "down")
            oks.values.forEach { it.complete(false) }
            oks.clear()
            // Ends the one-shot queries waiting on this relay.
            handlers.values.forEach { it(JSONArray().put("CLOSED")) }
        }

        /**
         * Returns WebSocket.send's result, which is false when the message was not queued.
         */
        fun send(a: JSONArray): Boolean = ws.send(a.toString())
    }

    /** Connects (or reuses the connection) and waits up to 5 s for it to open. */
    private suspend fun ready(url: String): Conn? {
        val c = try { conn(url) } catch (_: Exception) { setStatus(url, "down"); return null }
        // null when the open does not complete within 5 s, or completes false after a failure.
        return if (withTimeoutOrNull(5_000) { c.opened.await() } == true) c else null
    }

    suspend fun publish(ev: NostrEvent, relays: List<String>): PublishRes = coroutineScope {
        val results = relays.distinct().map { url ->
            async {
                val c = ready(url) ?: return@async false
                val d = CompletableDeferred<Boolean>()
                // Registered before sending, so an OK that comes back at once is not missed.
                c.oks[ev.id] = d
                c.send(JSONArray().put("EVENT").put(Ev.toJson(ev)))
                // No OK within 8 s counts as a rejection.
                withTimeoutOrNull(8_000) { d.await() } ?: false
            }
        }.awaitAll()
        val oks = results.count { it }
        // total counts distinct relays; e.g. two of three accepting gives PublishRes(true, 2, 3).
        PublishRes(oks > 0, oks, relays.distinct().size)
    }

    /** The verified events matching [filter], each once, newest first, until every relay sent EOSE or the time ran out. */
    suspend fun queryOne(filter: JSONObject, relays: List<String>, timeoutMs: Long): List<NostrEvent> = coroutineScope {
        val found = ConcurrentHashMap<String, NostrEvent>()
        relays.distinct().map { url ->
            async {
                val c = ready(url) ?: return@async
                // Each relay gets its own subscription id, so a relay's EOSE ends only its own
                // wait.
                val id = uid()
                val done = CompletableDeferred<Unit>()
                c.handlers[id] = { a ->
                    if (a.optString(0) == "EVENT") {
                        // Events that fail to parse or verify are dropped; putIfAbsent keeps the
                        // first copy when several relays send the same id.
                        Ev.fromJson(a.optJSONObject(2) ?: JSONObject())?.takeIf { Ev.verify(it) }?.let { found.putIfAbsent(it.id, it) }
                    } else done.complete(Unit)
                }
                c.send(JSONArray().put("REQ").put(id).put(filter))
                // A timeout is not an error: cleanup runs and whatever arrived is kept.
                withTimeoutOrNull(timeoutMs) { done.await() }
                c.handlers.remove(id)
                // CLOSE is skipped when the connection has already gone down.
                if (!c.dead) c.send(JSONArray().put("CLOSE").put(id))
            }
        }.awaitAll()
        found.values.sortedByDescending { it.createdAt }
    }

    /**
     * sub.seen lets each event id reach onEvent only once across all relays. Exceptions from
     * onEvent are swallowed, so one bad event does not break the handler.
     */
    private fun handlerFor(sub: Sub): (JSONArray) -> Unit = { a ->
        if (a.optString(0) == "EVENT") {
            val e = Ev.fromJson(a.optJSONObject(2) ?: JSONObject())
            if (e != null && Ev.verify(e) && sub.seen.add(e.id)) try { sub.onEvent(e) } catch (_: Exception) {}
        }
    }

    /** Opens a live subscription; the returned function closes it. Each verified event reaches [onEvent] once. */
    fun subscribe(filters: List<JSONObject>, relays: List<String>, onEvent: (NostrEvent) -> Unit): () -> Unit {
        val sub = Sub(uid(), filters, onEvent)
        val handler = handlerFor(sub)
        val urls = relays.distinct()
        for (url in urls) {
            // Recorded in live before connecting, so a relay whose connection cannot be built now
            // still gets the subscription when a later Conn for it is created.
            live.getOrPut(url) { ConcurrentHashMap() }[sub.id] = sub
            val c = try { conn(url) } catch (_: Exception) { continue }
            c.handlers[sub.id] = handler
            // A relay that is already open gets the REQ now; one still connecting gets it from onOpen.
            if (c.opened.isCompleted && !c.dead) c.send(JSONArray().put("REQ").put(sub.id).apply { filters.forEach { put(it) } })
        }
        // Removes the subscription under every URL and sends CLOSE on connections that are not
        // dead.
        return {
            for (url in urls) {
                live[url]?.remove(sub.id)
                conns[url]?.let { c -> c.handlers.remove(sub.id); if (!c.dead) c.send(JSONArray().put("CLOSE").put(sub.id)) }
            }
        }
    }
}
