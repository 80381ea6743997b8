package com.talrerio.app.core

import java.util.Base64
import org.json.JSONObject

/** Blossom media servers (BUD-01/02/04), behind Repo's blossom members. */
internal object BlossomRepo {
    private val DEFAULTS = listOf("https://blossom.primal.net", "https://cdn.satellite.earth")

    fun servers(): List<String> = Store.getStrList("xm.blossom.v1").ifEmpty { DEFAULTS }

    fun setServers(list: List<String>) { Store.setStrList("xm.blossom.v1", list) }

    /** A signed kind-24242 authorization for [verb] on the blob [sha], valid for 5 minutes. */
    private suspend fun auth(verb: String, sha: String, name: String): String {
        val ev = Signer.signEvent(24242, "$verb $name", listOf(listOf("t", verb), listOf("x", sha), listOf("expiration", (nowSec() + 300).toString())))
        return "Nostr " + Base64.getEncoder().encodeToString(Ev.toJson(ev).toString().toByteArray(Charsets.UTF_8))
    }

    suspend fun head(server: String, sha: String): Boolean = Net.head("$server/$sha") == 200

    suspend fun put(server: String, bytes: ByteArray, mime: String, sha: String, name: String): String {
        val r = Net.putBytes("$server/upload", bytes, mime.ifEmpty { "application/octet-stream" }, mapOf("Authorization" to auth("upload", sha, name)))
        return r.optString("url").ifEmpty { "$server/$sha" }
    }

    /** Asks [server] to fetch the blob from [url]; null when it refuses. */
    suspend fun mirror(server: String, url: String, sha: String, name: String): String? {
        val r = Net.request("$server/mirror", "PUT", JSONObject().put("url", url), mapOf("Authorization" to auth("upload", sha, name)))
        return if (r.isSuccessful) JSONObject(r.body).optString("url").ifEmpty { "$server/$sha" } else null
    }
}
