/*
 * Uploads one blob to every configured Blossom server, addressed by its SHA-256 hex. The first
 * server that already holds it or accepts a put becomes the primary. All other servers are then
 * tried concurrently: HEAD first, then mirroring from the primary URL, then a direct put. Returns
 * the primary URL followed by every successful mirror URL.
 */
package com.talrerio.app.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.blossomUploadMultiBody(bytes: ByteArray, mime: String, name: String): Repo.BlossomMultiUp {
    val sha = Hex.encode(Sha.sha256(arrayOf(bytes)))
    // Trailing slashes are stripped before deduplication, so "x/" and "x" count once, and blank
    // entries are dropped.
    val servers = Repo.blossomServers().map { it.trimEnd('/') }.filter { it.isNotEmpty() }.distinct()
    if (servers.isEmpty()) throw RuntimeException("no Blossom servers configured")

    // The first server that has or accepts the blob becomes the primary; the rest are mirrored.
    var primary = ""
    var uploadedTo = ""
    var lastError: Exception? = null
    for (server in servers) {
        try {
            primary = when {
                Repo.blossomHead(server, sha) -> "$server/$sha"
                else -> Repo.blossomPut(server, bytes, mime, sha, name)
            }
            uploadedTo = server
            break
        } catch (e: Exception) {
            lastError = e
        }
    }
    // When every server threw, the last server's exception is rethrown.
    if (primary.isEmpty()) throw lastError ?: RuntimeException("upload failed")

    suspend fun mirrorAttempt(server: String): String? =
        when {
            Repo.blossomHead(server, sha) -> "$server/$sha"
            else -> Repo.blossomMirror(server, primary, sha, name)
                ?: Repo.blossomPut(server, bytes, mime, sha, name)
        }

    val mirrors = servers.filter { it != uploadedTo }.map { server ->
        async {
            try {
                mirrorAttempt(server)
            } catch (e: Exception) {
                // One retry after a short pause; a second failure drops this mirror.
                try {
                    delay(1_500)
                    mirrorAttempt(server)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
    // Failed mirrors yield null and are filtered out; distinct keeps the primary first and removes
    // repeated URLs.
    return Repo.BlossomMultiUp((listOf(primary) + mirrors.awaitAll().filterNotNull()).distinct(), sha, mime, bytes.size, name)
}
