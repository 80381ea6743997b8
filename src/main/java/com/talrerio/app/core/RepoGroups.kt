package com.talrerio.app.core

/** Groups, channels and channel-key shares, behind Repo's group members. */
internal object GroupsRepo {
    fun load() {}
    suspend fun fetchGroups(): List<Group> = TODO()
    suspend fun createGroup(name: String, about: String): Group = TODO()
    suspend fun updateGroupMeta(group: Group, name: String, about: String, picture: String): PublishRes = TODO()
    fun removeGroup(gid: String) { TODO() }
    fun addLocalChannel(gid: String, ch: ChanDef) { TODO() }
    suspend fun shareGroupKey(group: Group, channel: String, memberHex: String): PublishRes = TODO()
    suspend fun collectKeyShares(): List<Repo.PendingKeyShare> = TODO()
    suspend fun fetchChannelMessages(group: Group, channel: String, limit: Int): List<NostrEvent> = TODO()
}
