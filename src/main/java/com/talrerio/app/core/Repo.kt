/*
 * Holds the user's cached state in memory (profiles, follows and groups), filling it from Store on
 * init and from relay queries later. Profile fetches update the maps and write the whole profile
 * cache back to Store. Following refetches the newest contact list before republishing it. Many
 * members only forward to GroupsRepo, BlossomRepo or top-level functions, so callers go through
 * Repo alone.
 */
package com.talrerio.app.core

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** The app's data: cached profiles, follows, groups, media servers, and the relay queries behind them. */
object Repo {
    data class RecentEmoji(val t: String, val u: String?)
    data class PendingKeyShare(val channel: String, val timestamp: Long, val groupId: String, val key: String, val from: String)
    data class BlossomUp(val url: String, val sha256: String, val mime: String, val size: Int, val name: String)
    data class BlossomMultiUp(val urls: List<String>, val sha256: String, val mime: String, val size: Int, val name: String)

    val profiles: MutableMap<String, Profile> = ConcurrentHashMap()
    /**
     * Seconds of the last fetch for each pubkey, kept in step with each profile's fetchedAt.
     */
    val profileAt: MutableMap<String, Long> = ConcurrentHashMap()
    val packCache: MutableMap<String, List<EmojiPack>> = ConcurrentHashMap()
    @Volatile var follows: List<String> = emptyList()
        private set
    @Volatile var groupsCache: List<Group> = emptyList()
        internal set

    fun init() {
        // Everything is cleared first, so a repeated init does not keep entries that are absent
        // from the stored cache.
        profiles.clear(); profileAt.clear(); packCache.clear(); follows = emptyList()
        val c = Store.getObj("xm.cache.v1") ?: JSONObject()
        c.optJSONObject("profiles")?.let { ps ->
            for (pk in ps.keys()) {
                val o = ps.getJSONObject(pk)
                // fetchedAt is read separately because profileOf reads only the metadata fields.
                profiles[pk] = profileOf(o).copy(fetchedAt = o.optLong("fetchedAt"))
                profileAt[pk] = o.optLong("fetchedAt")
            }
        }
        GroupsRepo.load()
        Xmr.load()
    }

    /** Normalises stored endpoint lists: trims entries, drops blanks and trailing slashes. */
    fun migrateEndpoints() {
        val b = Store.getStrList("xm.blossom.v1")
        // E.g. entries that differ only by surrounding spaces or trailing slashes collapse into
        // one.
        val clean = b.map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }.distinct()
        // Rewritten only when cleaning changed something and left at least one entry; a list of
        // only blanks stays as stored.
        if (clean != b && clean.isNotEmpty()) Store.setStrList("xm.blossom.v1", clean)
    }

    private fun profileOf(o: JSONObject) = Profile(
        o.optString("name"), o.optString("display_name"), o.optString("about"), o.optString("picture"),
        o.optString("banner"), o.optString("nip05"), o.optString("lud16"), o.optString("lud06"),
    )

    fun cachedProfile(pk: String): Profile = profiles[pk] ?: Profile()

    fun saveCache() {
        val ps = JSONObject()
        // Writes every cached profile, not only the ones that changed.
        for ((pk, p) in profiles) ps.put(pk, JSONObject().put("name", p.name).put("display_name", p.displayName)
            .put("about", p.about).put("picture", p.picture).put("banner", p.banner).put("nip05", p.nip05)
            .put("lud16", p.lud16).put("lud06", p.lud06).put("fetchedAt", p.fetchedAt))
        Store.setObj("xm.cache.v1", JSONObject().put("profiles", ps))
    }

    /** Kind 0 for [pks]: the newest event of each author goes into [profiles]. */
    suspend fun fetchProfiles(pks: List<String>) {
        // Only 64-char lowercase hex keys are queried; with none left, nothing is fetched and the
        // cache is not rewritten.
        val want = pks.filter { it.matches(Regex("^[0-9a-f]{64}$")) }.distinct()
        if (want.isEmpty()) return
        val evs = RelayPool.queryOne(nostrFilter(kinds = listOf(0), authors = want), RelayPool.relays, 6000)
        // Keeps the newest kind 0 of each author among the events returned.
        for (e in evs.groupBy { it.pubkey }.map { (_, l) -> l.maxBy { it.createdAt } }) {
            // Content that is not a JSON object is skipped, leaving the cached profile as it was.
            val o = try { JSONObject(e.content) } catch (_: Exception) { continue }
            // fetchedAt records when the profile was fetched, not the event's created_at.
            profiles[e.pubkey] = profileOf(o).copy(fetchedAt = nowSec())
            profileAt[e.pubkey] = nowSec()
        }
        // Saved even when no event came back.
        saveCache()
    }

    /**
     * Fully qualified because an unqualified call inside Repo would resolve to this member and
     * recurse.
     */
    suspend fun publishProfile(meta: Map<String, String>): PublishRes = com.talrerio.app.core.publishProfile(meta)

    suspend fun publishNote(content: String, tags: List<List<String>>): Pair<NostrEvent, PublishRes> =
        com.talrerio.app.core.publishNote(content, tags)

    /** My newest kind-3 contact list. */
    private suspend fun contactList(me: String): NostrEvent? =
        RelayPool.queryOne(nostrFilter(kinds = listOf(3), authors = listOf(me), limit = 1), RelayPool.relays, 6000).firstOrNull()

    /** My kind-3 follow list (the newest), kept in [follows]. */
    suspend fun fetchContacts(): List<String> {
        // Without a signer pubkey nothing is fetched and follows is left unchanged.
        val me = Signer.pubkey ?: return emptyList()
        val ev = contactList(me)
        // When no list is found, the previous follows are kept and returned.
        if (ev != null) follows = Ev.tagVals(ev, "p").distinct()
        return follows
    }

    /** Adds [pk] to my follow list and republishes it (kind 3), keeping the list's other tags and its content. */
    suspend fun follow(pk: String): PublishRes {
        // Refetched first, so the republished list starts from the newest one on the relays.
        val old = Signer.pubkey?.let { contactList(it) }
        if (old != null) follows = Ev.tagVals(old, "p").distinct()
        // With no list found, tags are rebuilt from the cached follows and the content is empty.
        val tags = old?.tags ?: follows.map { listOf("p", it) }
        // If pk is already followed, the tags stay unchanged, but the list is still signed and
        // published.
        val ev = Signer.signEvent(3, old?.content ?: "", if (pk in follows) tags else tags + listOf(listOf("p", pk)))
        // follows is updated before the publish result is known, and kept even if no relay accepts
        // the event.
        follows = (follows + pk).distinct()
        return RelayPool.publish(ev, RelayPool.relays)
    }

    suspend fun fetchAuthorNotes(pk: String): List<NostrEvent> =
        RelayPool.queryOne(nostrFilter(kinds = listOf(1), authors = listOf(pk), limit = 50), RelayPool.relays, 6000)

    /** Notes (kind 1) tagged [tag], newest first. */
    suspend fun fetchTagNotes(tag: String): List<NostrEvent> =
        RelayPool.queryOne(nostrFilter(kinds = listOf(1), tags = mapOf("t" to listOf(tag)), limit = 50), RelayPool.relays, 6000)

    suspend fun getEmojiPacks(pk: String): List<EmojiPack> = com.talrerio.app.core.getEmojiPacks(pk)

    /**
     * A stored empty "u" reads back as null.
     */
    fun recentEmoji(): List<RecentEmoji> = (Store.getArr("xm.recentEmoji.v1") ?: JSONArray()).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.map { RecentEmoji(it.getString("t"), it.optString("u").ifEmpty { null }) }
    }

    fun addRecentEmoji(t: String, u: String?) {
        // Moves t to the front, drops its older entry and keeps at most 12.
        val list = (listOf(RecentEmoji(t, u)) + recentEmoji().filter { it.t != t }).take(12)
        Store.setArr("xm.recentEmoji.v1", JSONArray(list.map { JSONObject().put("t", it.t).put("u", it.u ?: "") }))
    }

    suspend fun fetchShorts(tags: List<String>, authors: List<String>, limit: Int): List<ShortV> =
        com.talrerio.app.core.fetchShorts(tags, authors, limit)

    /** Tracks as publishTrack writes them: kind 1 with r, title and an audio m tag. */
    suspend fun fetchMusic(): List<Track> {
        // The relay filter matches only these exact m values; the later check drops results that
        // have no r URL.
        val f = nostrFilter(kinds = listOf(1), tags = mapOf("m" to listOf("audio/mpeg", "audio/mp4", "audio/ogg", "audio/wav", "audio/flac", "audio/aac")), limit = 100)
        return RelayPool.queryOne(f, RelayPool.relays, 8000)
            .filter { Ev.tagVal(it, "r").isNotEmpty() && Ev.tagVal(it, "m").startsWith("audio/") }
            .map { Track(it.id, it.pubkey, it.createdAt, Ev.tagVal(it, "r"), Ev.tagVal(it, "title"), Ev.tagVals(it, "t")) }
    }

    // ---- groups and channel keys (RepoGroups.kt) ----
    suspend fun fetchGroups(): List<Group> = GroupsRepo.fetchGroups()
    suspend fun createGroup(name: String, about: String): Group = GroupsRepo.createGroup(name, about)
    suspend fun updateGroupMeta(group: Group, name: String, about: String, picture: String) = GroupsRepo.updateGroupMeta(group, name, about, picture)
    fun removeGroup(gid: String) = GroupsRepo.removeGroup(gid)
    fun addLocalChannel(gid: String, ch: ChanDef) = GroupsRepo.addLocalChannel(gid, ch)
    fun groupRelays(): List<String> = RelayPool.groupRelays
    /**
     * E.g. group id "g1" and channel "general" give "g1:general", the id that getGroupKey and
     * setGroupKey store keys under.
     */
    fun groupChannelId(group: Group, channel: String): String = "${group.id}:$channel"
    /**
     * Each channel id has its own Store entry.
     */
    fun getGroupKey(cid: String): String = Store.getStr("xm.groupKeys.$cid")
    fun setGroupKey(cid: String, key: String) { Store.setStr("xm.groupKeys.$cid", key) }
    /**
     * 64 hex chars from the 32 bytes of random32().
     */
    fun newGroupKey(): String = Hex.encode(random32())
    suspend fun shareGroupKey(group: Group, channel: String, memberHex: String): PublishRes = GroupsRepo.shareGroupKey(group, channel, memberHex)
    suspend fun collectKeyShares(): List<PendingKeyShare> = GroupsRepo.collectKeyShares()
    suspend fun fetchChannelMessages(group: Group, channel: String, limit: Int): List<NostrEvent> = GroupsRepo.fetchChannelMessages(group, channel, limit)
    suspend fun sendGroupMessage(group: Group, channel: String, text: String, encrypted: Boolean): Pair<NostrEvent, PublishRes> =
        com.talrerio.app.core.sendGroupMessage(group, channel, text, encrypted)

    // ---- Blossom media servers (RepoBlossom.kt) ----
    fun blossomServers(): List<String> = BlossomRepo.servers()
    fun setBlossomServers(list: List<String>) = BlossomRepo.setServers(list)
    suspend fun blossomHead(server: String, sha: String): Boolean = BlossomRepo.head(server, sha)
    suspend fun blossomPut(server: String, bytes: ByteArray, mime: String, sha: String, name: String): String = BlossomRepo.put(server, bytes, mime, sha, name)
    suspend fun blossomMirror(server: String, url: String, sha: String, name: String): String? = BlossomRepo.mirror(server, url, sha, name)
    /**
     * coroutineScope returns only after every coroutine started inside it has finished.
     */
    suspend fun blossomUploadMulti(bytes: ByteArray, name: String, mime: String): BlossomMultiUp =
        kotlinx.coroutines.coroutineScope { blossomUploadMultiBody(bytes, mime, name) }
    suspend fun blossomUpload(bytes: ByteArray, name: String, mime: String): BlossomUp = blossomUploadSingle(bytes, name, mime)
}
