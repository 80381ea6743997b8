package com.talrerio.app.core

import java.util.Collections
import java.util.LinkedHashSet

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Per-xDC host-api consent gate.
 *
 * Holds at most one pending consent prompt and the set of xDC app ids the
 * user denied. Decisions live in memory only and are lost when the process
 * ends.
 */
object WebxdcConsent {
    /**
     * A pending consent prompt for an xDC post, together with the chat
     * (account / group / channel) it targets.
     */
    data class PendingPost(
        val appId: String,
        val title: String,
        val text: String,
        val account: String,
        val groupId: String,
        val channel: String,
    )

    /**
     * Null means no prompt is pending.
     */
    private val _pending = MutableStateFlow<PendingPost?>(null)
    val pending: StateFlow<PendingPost?> = _pending

    /** Synchronized set of `appId`s the user denied this session. */
    private val denied: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

    /**
     * Publishes a consent prompt for a post from the xDC [appId].
     * Returns immediately; any prompt already pending is replaced.
     */
    fun ask(
        appId: String,
        title: String,
        text: String,
        account: String,
        groupId: String,
        channel: String,
    ) {
        // Replaces any earlier prompt. StateFlow skips equal values, so asking again with
        // identical fields does not notify collectors a second time.
        _pending.value = PendingPost(appId, title, text, account, groupId, channel)
    }

    /**
     * Clears the pending prompt if it does not target the given chat
     * (account / group / channel).
     */
    fun expireIfStale(account: String, groupId: String, channel: String) {
        val pending = _pending.value ?: return
        // Any one of the three fields differing counts as stale, so the prompt survives only for
        // its exact chat.
        if (pending.account != account || pending.groupId != groupId || pending.channel != channel) {
            _pending.value = null
        }
    }

    /** Returns true if [appId] is currently denied for this session. */
    fun denied(appId: String): Boolean = denied.contains(appId)

    /** Removes [appId] from the denied set and clears the pending prompt. */
    fun allow(appId: String) {
        denied.remove(appId)
        // Clears the prompt even when it belongs to another appId.
        _pending.value = null
    }

    /** Marks [appId] as denied until [reset] or process death and clears the pending prompt. */
    fun deny(appId: String) {
        // Denying an id already in the set changes nothing.
        denied.add(appId)
        _pending.value = null
    }

    /** Forgets all denials and clears the pending prompt. */
    fun reset() {
        denied.clear()
        _pending.value = null
    }
}
