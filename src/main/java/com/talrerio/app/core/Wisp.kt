package com.talrerio.app.core

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Wisp — presence/online tracking.
// Uses Kind 30315 (NIP-38 general status) with a 'd' tag and an expiration to signal "online".
//
// Read side: query kind:30315, any unexpired event whose content mentions "online"
// or that carries a 'd' tag marks its author as seen; seen within the last 5 minutes
// counts as online.
object Wisp {
    private val _online = MutableStateFlow<Set<String>>(emptySet())
    val online: StateFlow<Set<String>> = _online

    // pubkey -> last seen seconds
    private val lastSeen = ConcurrentHashMap<String, Long>()
    var heartbeatJob: Job? = null

    fun isOnline(pubkey: String): Boolean {
        val s = lastSeen[pubkey] ?: return false
        // A timestamp ahead of the local clock gives a negative difference, so a peer with a
        // future createdAt counts as online.
        return (nowSec() - s) < 300L // 5 min
    }

    fun markSeen(pubkey: String, at: Long = nowSec()) {
        // Keeps the newest time in one atomic step, so a late-arriving older event never moves a
        // peer back; unknown peers start from [at].
        lastSeen.merge(pubkey, at) { prev, now -> maxOf(prev, now) }
        updateFlow()
    }

    @Synchronized private fun updateFlow() {
        val now = nowSec()
        // Entries are never removed from lastSeen; stale peers leave the set only when this runs
        // again.
        val active = lastSeen.filterValues { (now - it) < 300L }.keys.toSet()
        _online.value = active
    }

    // Publish "online" status.
    suspend fun publishOnline() {
        try {
            val me = Signer.pubkey ?: return
            if (!Signer.isSignedIn()) return
            val tags = listOf(
                listOf("d", "general"),
                listOf("expiration", (nowSec() + 300).toString()),
            )
            val ev = Signer.signEvent(30315, "online", tags)
            RelayPool.publish(ev, RelayPool.relays)
            // Marks ourselves online locally without waiting for a relay to echo the event.
            markSeen(me, nowSec())
        } catch (_: Exception) {}
    }

    // Fetch recent status events to refresh peer online state.
    suspend fun fetchOnline(pubkeys: List<String> = emptyList()) {
        try {
            val filter = if (pubkeys.isNotEmpty()) {
                nostrFilter(
                    kinds = listOf(30315),
                    authors = pubkeys.take(100),
                    since = nowSec() - 600,
                )
            } else {
                nostrFilter(
                    kinds = listOf(30315),
                    since = nowSec() - 600,
                    limit = 100,
                )
            }
            val events = RelayPool.queryOne(filter, RelayPool.relays, timeoutMs = 5000)
            for (ev in events) {
                val exp = ev.tags.firstOrNull { it.getOrNull(0) == "expiration" }
                    ?.getOrNull(1)?.toLongOrNull()
                // Events without an expiration tag are kept, as is one expiring exactly now.
                if (exp != null && exp < nowSec()) continue
                val marker = ev.content.lowercase(Locale.ROOT)
                // ROOT locale keeps lowercasing independent of the device language; any 'd' tag
                // counts, whatever the content.
                val isOnline = marker.contains("online") || ev.tags.any { it.getOrNull(0) == "d" }
                if (isOnline) markSeen(ev.pubkey, ev.createdAt)
            }
            // Runs even when nothing arrived, so peers past 5 minutes drop out.
            updateFlow()
        } catch (_: Exception) { updateFlow() }
    }

    // Register an incoming event (from any feed) so activity flips a peer online.
    // Any kind:1/22/30315 we see implies the author is active.
    fun trackEvent(e: NostrEvent) {
        // Uses the event's createdAt, not the time we received it.
        if (e.kind == 1 ||
            e.kind == 22 ||
            e.kind == 30315
        ) markSeen(e.pubkey, e.createdAt)
    }
}
