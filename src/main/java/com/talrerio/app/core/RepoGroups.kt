package com.talrerio.app.core

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Groups, channels and channel-key shares, behind Repo's group members. A group's metadata is an addressable
 * kind-39000 event (d = group id; name, about, picture tags) on the group relays; channels beyond #general and
 * removed groups are kept on the device; a key share is a gift-wrapped rumor {group, channel, key}.
 */
internal object GroupsRepo {
    private const val META_KIND = 39000
    private const val SHARE_KIND = 21059
    private const val REMOVED = "xm.groups.removed.v1"
    private const val CHANNELS = "xm.groups.channels.v1"
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    /** The newest metadata time seen per group: an edit must be newer to replace it. */
    private val metaAt = ConcurrentHashMap<String, Long>()

    fun load() { Repo.groupsCache = emptyList(); metaAt.clear() }

    private fun relaysOf(g: Group) = g.relays.ifEmpty { Repo.groupRelays() }

    private fun localChannels(gid: String): List<ChanDef> = Store.getObj(CHANNELS)?.optJSONArray(gid)?.let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.map { ChanDef(it.getString("id"), it.optString("topic")) }
    } ?: emptyList()

    private fun groupOf(e: NostrEvent): Group {
        val d = Ev.tagVal(e, "d")
        metaAt.merge(d, e.createdAt) { a, b -> maxOf(a, b) }
        return Group(d, d, Ev.tagVal(e, "name").ifEmpty { d.take(8) }, Ev.tagVal(e, "about"), Ev.tagVal(e, "picture"),
            channels = (listOf(ChanDef("general")) + localChannels(d)).distinctBy { it.id })
    }

    /** The groups on the group relays, newest first, without the ones removed here. */
    suspend fun fetchGroups(): List<Group> {
        val removed = Store.getStrList(REMOVED)
        val list = RelayPool.queryOne(nostrFilter(kinds = listOf(META_KIND), limit = 200), Repo.groupRelays(), 6000)
            .filter { Ev.tagVal(it, "d").let { d -> d.isNotEmpty() && d !in removed } }
            .distinctBy { Ev.tagVal(it, "d") }.map { groupOf(it) }
        if (list.isNotEmpty()) Repo.groupsCache = list
        return list
    }

    private suspend fun publishMeta(d: String, name: String, about: String, picture: String, relays: List<String>): Pair<NostrEvent, PublishRes> {
        // The relay keeps the newer of two versions, so an edit waits for a later second than the last one.
        while (nowSec() <= (metaAt[d] ?: 0)) delay(200)
        val tags = listOf(listOf("d", d), listOf("name", name), listOf("about", about), listOf("picture", picture))
        val ev = Signer.signEvent(META_KIND, "", tags.filter { it[0] == "d" || it[1].isNotEmpty() })
        val res = RelayPool.publish(ev, relays)
        if (!res.ok) throw IllegalStateException("No relay accepted it")
        return ev to res
    }

    suspend fun createGroup(name: String, about: String): Group {
        val g = groupOf(publishMeta(Hex.encode(random32()).take(24), name, about, "", Repo.groupRelays()).first)
        Repo.groupsCache = listOf(g) + Repo.groupsCache
        return g
    }

    suspend fun updateGroupMeta(group: Group, name: String, about: String, picture: String): PublishRes {
        val (ev, res) = publishMeta(group.d, name, about, picture, relaysOf(group))
        Repo.groupsCache = Repo.groupsCache.map { if (it.id == group.id) groupOf(ev).copy(relays = group.relays) else it }
        return res
    }

    fun removeGroup(gid: String) {
        Store.setStrList(REMOVED, (Store.getStrList(REMOVED) + gid).distinct())
        Repo.groupsCache = Repo.groupsCache.filter { it.id != gid }
    }

    fun addLocalChannel(gid: String, ch: ChanDef) {
        if (localChannels(gid).none { it.id == ch.id }) {
            val o = Store.getObj(CHANNELS) ?: JSONObject()
            o.put(gid, (o.optJSONArray(gid) ?: JSONArray()).put(JSONObject().put("id", ch.id).put("topic", ch.topic)))
            Store.setObj(CHANNELS, o)
        }
        Repo.groupsCache = Repo.groupsCache.map { g -> if (g.id == gid && g.channels.none { it.id == ch.id }) g.copy(channels = g.channels + ch) else g }
    }

    /** Gift-wraps the channel's key from my local key to [memberHex]. */
    suspend fun shareGroupKey(group: Group, channel: String, memberHex: String): PublishRes {
        val sk = Signer.localSk ?: throw IllegalStateException("Sharing a key needs a local key")
        val key = Repo.getGroupKey(Repo.groupChannelId(group, channel)).ifEmpty { throw IllegalStateException("This channel has no key") }
        val body = JSONObject().put("group", group.id).put("channel", channel).put("key", key).toString()
        val res = RelayPool.publish(Nip59.wrap(SHARE_KIND, body, listOf(listOf("p", memberHex)), sk, memberHex), relaysOf(group))
        if (!res.ok) throw IllegalStateException("No relay accepted it")
        return res
    }

    /** The key shares sent to me that carry a key I don't hold yet, newest first. */
    suspend fun collectKeyShares(): List<Repo.PendingKeyShare> {
        val me = Signer.pubkey ?: return emptyList()
        val sk = Signer.localSk ?: return emptyList()
        return RelayPool.queryOne(nostrFilter(kinds = listOf(1059), tags = mapOf("p" to listOf(me))), Repo.groupRelays(), 6000)
            .mapNotNull { w -> Nip59.unwrap(w, sk)?.takeIf { it.kind == SHARE_KIND } }
            .mapNotNull { r ->
                try { JSONObject(r.content).let { Repo.PendingKeyShare(it.getString("channel"), r.createdAt, it.getString("group"), it.getString("key"), r.pubkey) } }
                catch (_: Exception) { null }
            }
            .filter { it.key.matches(HEX64) && Repo.getGroupKey(Repo.groupChannelId(Group(it.groupId, it.groupId, ""), it.channel)) != it.key }
            .sortedWith(PendingKeyShareTimestampComparator()).distinctBy { Triple(it.groupId, it.channel, it.key) }
    }

    /** The channel's newest [limit] messages, oldest first. */
    suspend fun fetchChannelMessages(group: Group, channel: String, limit: Int): List<NostrEvent> {
        val f = nostrFilter(kinds = listOf(9), tags = mapOf("h" to listOf(group.d), "c" to listOf(channel)), limit = limit)
        return RelayPool.queryOne(f, relaysOf(group), 6000).reversed()
    }
}
