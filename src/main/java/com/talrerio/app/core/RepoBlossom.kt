package com.talrerio.app.core

/** Blossom media servers (BUD-01/02/04), behind Repo's blossom members. */
internal object BlossomRepo {
    fun servers(): List<String> = TODO()
    fun setServers(list: List<String>) { TODO() }
    suspend fun head(server: String, sha: String): Boolean = TODO()
    suspend fun put(server: String, bytes: ByteArray, mime: String, sha: String, name: String): String = TODO()
    suspend fun mirror(server: String, url: String, sha: String, name: String): String? = TODO()
}
