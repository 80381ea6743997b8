/*
 * Holds app-wide UI state for the Compose screens: saved preferences, the signed-in profile,
 * cached screen data, relay counters and the open live channel. Properties backed by
 * mutableStateOf recompose their readers when they change; the plain vars in ViewCache and LiveCtx
 * do not. S is saved through Store as one JSON object: init reads it and save writes every field
 * back, so a new field has to be added to both. S.section and Nav.section are kept in step by init
 * and setSection.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talrerio.app.core.AppScope
import com.talrerio.app.core.Group
import com.talrerio.app.core.MiniApp
import com.talrerio.app.core.NostrEvent
import com.talrerio.app.core.Profile
import com.talrerio.app.core.Repo
import com.talrerio.app.core.ShortV
import com.talrerio.app.core.Signer
import com.talrerio.app.core.Store
import com.talrerio.app.core.Track
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** UI settings, kept in Store "xm.ui.v1". */
object S {
    var theme by mutableStateOf("dark")
    var accentHue by mutableStateOf(265f)
    var startingPane by mutableStateOf("shorts")
    var section by mutableStateOf("shorts")
    var groupId by mutableStateOf("")
    var channel by mutableStateOf("general")
    val followTags = mutableStateListOf<String>()
    val followUsers = mutableStateListOf<String>()
    var tagFilter by mutableStateOf("All")
    var shortTab by mutableStateOf("for")
    var zapAmt by mutableStateOf(21)
    var xapPiconero by mutableStateOf(10_000_000_000L)

    fun init() {
        val o = Store.getObj("xm.ui.v1") ?: JSONObject()
        theme = o.optString("theme", "dark"); accentHue = o.optDouble("accentHue", 265.0).toFloat()
        // section falls back to the startingPane just read, so startingPane has to be assigned
        // first.
        startingPane = o.optString("startingPane", "shorts"); section = o.optString("section", startingPane)
        groupId = o.optString("groupId"); channel = o.optString("channel", "general")
        // Each list is cleared before it is refilled, so calling init again does not duplicate
        // entries.
        followTags.clear(); followTags.addAll(strs(o.optJSONArray("followTags")))
        followUsers.clear(); followUsers.addAll(strs(o.optJSONArray("followUsers")))
        tagFilter = o.optString("tagFilter", "All"); shortTab = o.optString("shortTab", "for")
        zapAmt = o.optInt("zapAmt", 21); xapPiconero = o.optLong("xapPiconero", 10_000_000_000L)
        // Nav keeps its own section state, so it is updated here from the loaded value.
        Nav.section = section
    }

    private fun strs(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }

    fun save() {
        // Every field that init reads is written back here. accentHue is widened to a double to
        // match optDouble on the way in.
        Store.setObj("xm.ui.v1", JSONObject().put("theme", theme).put("accentHue", accentHue.toDouble())
            .put("startingPane", startingPane).put("section", section).put("groupId", groupId).put("channel", channel)
            .put("followTags", JSONArray(followTags.toList())).put("followUsers", JSONArray(followUsers.toList()))
            .put("tagFilter", tagFilter).put("shortTab", shortTab).put("zapAmt", zapAmt).put("xapPiconero", xapPiconero))
    }

    /**
     * JvmName is needed because the section property already produces a JVM setter named
     * setSection. Calling this method also updates Nav.section; assigning S.section directly does
     * not.
     */
    @JvmName("changeSection") fun setSection(s: String) { section = s; Nav.section = s }
    @JvmName("changeGroupId") fun setGroupId(g: String) { groupId = g }
    @JvmName("changeChannel") fun setChannel(c: String) { channel = c }
}

/** The signed-in user's profile, as cached. */
object Me {
    var profile by mutableStateOf<Profile?>(null)
        private set

    /** Shows the cached profile now, then the relays' newest. */
    fun refresh() {
        val pk = Signer.pubkey
        profile = pk?.let { Repo.cachedProfile(it) }
        if (pk != null) AppScope.launchAccount {
            try { Repo.fetchProfiles(listOf(pk)) } catch (_: Exception) {}
            // The account is checked again on Main, so a profile fetched for an account that has
            // since changed is not shown. A failed fetch still reloads from the cache.
            withContext(Dispatchers.Main) { if (Signer.pubkey == pk) profile = Repo.cachedProfile(pk) }
        }
    }
}

/** What the screens loaded last, for other screens to reuse. */
object ViewCache {
    var tracks: List<Track> = emptyList()
    var shorts: List<ShortV> = emptyList()
    var apps: List<MiniApp> = emptyList()
        private set
    /**
     * SearchScreen writes notes here from an IO coroutine, so the map is concurrent. The other
     * fields are plain vars that Compose does not observe.
     */
    val notesById: MutableMap<String, NostrEvent> = ConcurrentHashMap()
    fun setApps(list: List<MiniApp>) { apps = list }
}

/** The top bar's live relay count. */
object RelayLive {
    var count by mutableStateOf(0)
        private set
    var total by mutableStateOf(0)
        private set
    @JvmName("changeCount") fun setCount(n: Int) { count = n }
    @JvmName("changeTotal") fun setTotal(n: Int) { total = n }
}

/** The open channel's live subscription. */
object LiveSub {
    private var closer: (() -> Unit)? = null
    /**
     * Setting a new closer first runs the previous one, so only one subscription is held at a
     * time. Errors from a closer are ignored, and it is cleared either way.
     */
    fun set(c: () -> Unit) { release(); closer = c }
    fun release() { try { closer?.invoke() } catch (_: Exception) {}; closer = null }
}

/** The open channel, for mini apps that post into it. */
object LiveCtx {
    var group: Group? = null
    var channel: String = ""
}

/** The note a reply answers. */
data class ReplyTo(val id: String, val pubkey: String, val kind: Int)

/**
 * Does a linear search of the cached groups and returns null when the id is not among them.
 */
fun groupOf(gid: String): Group? = Repo.groupsCache.firstOrNull { it.id == gid }
