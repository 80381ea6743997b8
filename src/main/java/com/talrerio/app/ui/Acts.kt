/*
 * User actions used across screens. Opening actions pick a sheet through Nav, and choose
 * needWallet when the required wallet is absent. Networked actions run in AppScope.launchAccount,
 * catch any Exception, and switch to Dispatchers.Main before toasting or navigating. fetchTarget
 * is their shared lookup: ViewCache first, then a relay query whose result is stored back into the
 * cache, so later lookups of that id skip the relays.
 */
package com.talrerio.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.talrerio.app.Platform
import com.talrerio.app.core.AppScope
import com.talrerio.app.core.Nwc
import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.RelayPool
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Xmr
import com.talrerio.app.core.nostrFilter
import com.talrerio.app.core.react
import com.talrerio.app.core.repost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Shared user actions: copying, following, reacting, reposting, and opening the note and wallet sheets. */
object Acts {
    /** Copies [text] and shows [toast]; a [sensitive] copy is cleared from the clipboard after 60 s. */
    fun copyText(text: String, toast: String, sensitive: Boolean = false) {
        val cm = Platform.ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("xm", text))
        Nav.toast(toast)
        // Only a sensitive copy gets the timed clear.
        if (sensitive) AppScope.launch(Dispatchers.Main) {
            delay(60_000)
            // The clipboard is cleared only if it still holds exactly this text, so anything the
            // user copied during the 60 s is left alone.
            if (cm.primaryClip?.getItemAt(0)?.text?.toString() == text) cm.setPrimaryClip(ClipData.newPlainText("", ""))
        }
    }

    /**
     * A zap needs a connected NWC wallet; otherwise the needWallet sheet opens instead.
     */
    fun doZapOpen(eid: String, pk: String) =
        Nav.openSheet(if (Nwc.connected()) Sheet("zap", mapOf("eid" to eid, "pk" to pk)) else Sheet("needWallet"))

    /**
     * The Monero equivalent of a zap, which needs any non-null Xmr.mode.
     */
    fun doXapOpen(eid: String, pk: String) =
        Nav.openSheet(if (Xmr.mode != null) Sheet("xap", mapOf("eid" to eid, "pk" to pk)) else Sheet("needWallet"))

    fun doReactOpen(eid: String) = Nav.openSheet(Sheet("react", eid))

    /** Reacts to [eid] with [content]; a custom emoji ([url] set) adds its emoji tag. Remembered as recent. */
    fun doReactSend(eid: String, content: String, url: String? = null) {
        AppScope.launchAccount {
            try {
                val target = fetchTarget(eid) ?: throw IllegalStateException("Note not found")
                // The emoji tag uses the shortcode with its colons trimmed, for example ":wave:"
                // becomes "wave", plus the image url.
                val tag = url?.let { listOf("emoji", content.trim(':'), it) }
                // Empty content is sent as "+", and the same value is stored as the recent emoji.
                val res = react(target, target.kind, tag, content.ifEmpty { "+" })
                Repo.addRecentEmoji(content.ifEmpty { "+" }, url)
                withContext(Dispatchers.Main) { Nav.closeSheet(); Nav.toast(if (res.ok) "Reacted" else "No relay accepted it") }
            } catch (e: Exception) { withContext(Dispatchers.Main) { Nav.toast("React failed: ${e.message}") } }
        }
    }

    fun doFollow(pk: String) {
        AppScope.launchAccount {
            try {
                val res = Repo.follow(pk)
                withContext(Dispatchers.Main) {
                    // The Followed tab reads the followed accounts from the settings.
                    if (pk !in S.followUsers) { S.followUsers.add(pk); S.save() }
                    Nav.toast(if (res.ok) "Following" else "No relay accepted it")
                }
            } catch (e: Exception) { withContext(Dispatchers.Main) { Nav.toast("Follow failed: ${e.message}") } }
        }
    }

    fun doRepost(eid: String) {
        AppScope.launchAccount {
            try {
                val target = fetchTarget(eid) ?: throw IllegalStateException("Note not found")
                val res = repost(target)
                withContext(Dispatchers.Main) { Nav.toast(if (res.ok) "Reposted" else "No relay accepted it") }
            } catch (e: Exception) { withContext(Dispatchers.Main) { Nav.toast("Repost failed: ${e.message}") } }
        }
    }

    /** Opens compose answering [eid]. */
    fun doReplyCompose(eid: String) {
        AppScope.launchAccount {
            val t = fetchTarget(eid)
            withContext(Dispatchers.Main) {
                // A null from fetchTarget becomes a toast. Otherwise compose opens with the id,
                // author and kind to reply to.
                if (t == null) Nav.toast("Note not found") else Nav.go("compose", ReplyTo(t.id, t.pubkey, t.kind))
            }
        }
    }

    fun visitProfile(pk: String) { Nav.closeSheet(); Nav.go("profile", pk) }

    fun openAuthor(pk: String) = Nav.openSheet(Sheet("author", pk))

    /** The note [id]: from ViewCache, else from the relays. */
    suspend fun fetchTarget(id: String): NostrEvent? {
        ViewCache.notesById[id]?.let { return it }
        // Any query failure is treated as not found and returns null.
        val e = try { RelayPool.queryOne(nostrFilter(ids = listOf(id)), RelayPool.relays, 6000).firstOrNull() } catch (_: Exception) { null }
        e?.let { ViewCache.notesById[id] = it }
        return e
    }
}
