package com.talrerio.app.core

import org.json.JSONArray
import org.json.JSONObject

/** NIP-01 event id, signing, verification and JSON. */
object Ev {
    /** JSON string with NIP-01 escaping: only \n \" \\ \r \t \b \f; everything else verbatim. */
    private fun StringBuilder.str(s: String): StringBuilder {
        append('"')
        for (c in s) when (c) {
            '\n' -> append("\\n"); '"' -> append("\\\""); '\\' -> append("\\\\")
            '\r' -> append("\\r"); '\t' -> append("\\t"); '\b' -> append("\\b"); '\u000c' -> append("\\f")
            else -> append(c)
        }
        return append('"')
    }

    private fun StringBuilder.tags(tags: List<List<String>>): StringBuilder {
        append('[')
        tags.forEachIndexed { i, t ->
            if (i > 0) append(',')
            append('['); t.forEachIndexed { j, v -> if (j > 0) append(','); str(v) }; append(']')
        }
        return append(']')
    }

    fun computeId(pubkey: String, createdAt: Long, kind: Int, tags: List<List<String>>, content: String): String {
        val sb = StringBuilder("[0,").str(pubkey).append(',').append(createdAt).append(',').append(kind).append(',')
            .tags(tags).append(',').str(content).append(']')
        return Hex.encode(Sha.sha256(sb.toString().toByteArray(Charsets.UTF_8)))
    }

    fun finalize(u: UnsignedEvent, sk: ByteArray): NostrEvent {
        val pub = Hex.encode(Secp.pubkey(sk))
        val id = computeId(pub, u.createdAt, u.kind, u.tags, u.content)
        return NostrEvent(id, pub, u.createdAt, u.kind, u.tags, u.content, Hex.encode(Secp.sign(Hex.decode(id), sk)))
    }

    /** Id recomputed and schnorr signature checked; false on any error. */
    fun verify(e: NostrEvent): Boolean = try {
        computeId(e.pubkey, e.createdAt, e.kind, e.tags, e.content) == e.id &&
            Secp.verify(Hex.decode(e.sig), Hex.decode(e.id), Hex.decode(e.pubkey))
    } catch (_: Exception) { false }

    /** Value of the first [name] tag that has one, or "". */
    fun tagVal(e: NostrEvent, name: String): String = tagVals(e, name).firstOrNull() ?: ""

    fun tagVals(e: NostrEvent, name: String): List<String> = e.tags.filter { it.size >= 2 && it[0] == name }.map { it[1] }

    /** The event as JSON object text (embedded in seals/wraps and reposts). */
    fun toJsonString(e: NostrEvent): String = StringBuilder("{\"id\":").str(e.id).append(",\"pubkey\":").str(e.pubkey)
        .append(",\"created_at\":").append(e.createdAt).append(",\"kind\":").append(e.kind)
        .append(",\"tags\":").tags(e.tags).append(",\"content\":").str(e.content).append(",\"sig\":").str(e.sig)
        .append('}').toString()

    fun toJson(e: NostrEvent): JSONObject = JSONObject()
        .put("id", e.id).put("pubkey", e.pubkey).put("created_at", e.createdAt).put("kind", e.kind)
        .put("tags", JSONArray(e.tags.map { JSONArray(it) })).put("content", e.content).put("sig", e.sig)

    /** null on missing or mistyped fields; "sig" may be absent (rumors are unsigned). */
    fun fromJson(o: JSONObject): NostrEvent? = try {
        val t = o.getJSONArray("tags")
        val tags = (0 until t.length()).map { i -> t.getJSONArray(i).let { a -> (0 until a.length()).map { a.getString(it) } } }
        NostrEvent(o.getString("id"), o.getString("pubkey"), o.getLong("created_at"), o.getInt("kind"),
            tags, o.getString("content"), o.optString("sig", ""))
    } catch (_: Exception) { null }
}

/** A NIP-01 REQ filter; [tags] keys become "#p", "#t", ... */
fun nostrFilter(
    kinds: List<Int>? = null,
    authors: List<String>? = null,
    since: Long? = null,
    tags: Map<String, List<String>> = emptyMap(),
    limit: Int? = null,
    ids: List<String>? = null,
): JSONObject {
    val f = JSONObject()
    kinds?.let { f.put("kinds", JSONArray(it)) }
    authors?.let { f.put("authors", JSONArray(it)) }
    ids?.let { f.put("ids", JSONArray(it)) }
    since?.let { f.put("since", it) }
    limit?.let { f.put("limit", it) }
    for ((k, v) in tags) f.put("#$k", JSONArray(v))
    return f
}
