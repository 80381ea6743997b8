package com.talrerio.app.core

/** Uploads to the configured Blossom servers and reports the first URL only. */
internal suspend fun blossomUploadSingle(bytes: ByteArray, name: String, mime: String): Repo.BlossomUp {
    val up = Repo.blossomUploadMulti(bytes, name, mime)
    // Mirror URLs after the first are dropped; hash, size and name pass through.
    return Repo.BlossomUp(up.urls.first(), up.sha256, up.mime, up.size, up.name)
}
