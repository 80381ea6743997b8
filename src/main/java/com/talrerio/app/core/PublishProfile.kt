/*
 * Publishes a kind 0 profile by merging edits over the cached profile, then mirrors the result
 * into the local cache. Non-empty cached fields seed an ordered map, edits overwrite or delete
 * keys, and the map is serialized as the JSON content.
 */
package com.talrerio.app.core

import org.json.JSONObject

/** Publish a profile (kind 0) — read existing fields, apply edits, republish. */
suspend fun publishProfile(meta: Map<String, String>): PublishRes {
    // Without a signer pubkey, only the edits are published.
    val existing = Signer.pubkey?.let { Repo.cachedProfile(it) }
    val fields = linkedMapOf<String, String>()
    existing?.let {
        if (it.name.isNotEmpty()) fields["name"] = it.name
        if (it.displayName.isNotEmpty()) fields["display_name"] = it.displayName
        if (it.about.isNotEmpty()) fields["about"] = it.about
        if (it.picture.isNotEmpty()) fields["picture"] = it.picture
        if (it.banner.isNotEmpty()) fields["banner"] = it.banner
        if (it.nip05.isNotEmpty()) fields["nip05"] = it.nip05
        if (it.lud16.isNotEmpty()) fields["lud16"] = it.lud16
        if (it.lud06.isNotEmpty()) fields["lud06"] = it.lud06
    }
    // An empty value removes the key, e.g. meta["about"] = "" drops an existing about from the
    // published JSON.
    for ((k, v) in meta) { if (v.isNotEmpty()) fields[k] = v else fields.remove(k) }
    val content = JSONObject(fields).toString()
    val ev = Signer.signEvent(0, content)
    val res = RelayPool.publish(ev, RelayPool.relays)
    // Optimistically update cache
    Signer.pubkey?.let { pk ->
        val p = Repo.cachedProfile(pk)
        // The cache is updated whatever res reports, and keys absent from fields become empty
        // strings.
        Repo.profiles[pk] = p.copy(
            name = fields["name"] ?: "",
            displayName = fields["display_name"] ?: "",
            about = fields["about"] ?: "",
            picture = fields["picture"] ?: "",
            banner = fields["banner"] ?: "",
            nip05 = fields["nip05"] ?: "",
            lud16 = fields["lud16"] ?: "",
            lud06 = fields["lud06"] ?: "",
            fetchedAt = nowSec(),
        )
        Repo.profileAt[pk] = nowSec()
        Repo.saveCache()
    }
    return res
}
