package com.talrerio.app.core

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * HTTP Digest authentication for the RPC interface: parses a
 * `WWW-Authenticate` Digest challenge and answers it with an MD5 / MD5-sess
 * `Authorization` header (qop `auth`, or `auth-int` when the request body is
 * available). Stdlib `MessageDigest` only.
 */
object RpcDigest {
    class DigestException(message: String) : IllegalArgumentException(message)

    data class Challenge(
        val realm: String,
        val nonce: String,
        val opaque: String? = null,
        val algorithm: String = "MD5",
        val qop: String? = null,
        val stale: Boolean = false,
        val userhash: Boolean = false,
        val charset: String = "UTF-8",
    )

    /** The Digest challenge offered in [header] (a raw `WWW-Authenticate` value), or null if there is none. */
    fun parseChallenge(header: String?): Challenge? {
        val value = header?.trim().orEmpty()
        if (value.isEmpty()) return null
        /**
         * The scheme must start the value or follow a comma, so a longer token that merely ends in
         * "digest" is not taken as the Digest scheme.
         */
        val digestMatcher = Regex("(^|,\\s*)digest\\s+", RegexOption.IGNORE_CASE).find(value) ?: return null
        val after = value.substring(digestMatcher.range.last + 1)
        /**
         * Cut at the next auth scheme so that its parameters are not read as Digest ones. With
         * `Digest realm="a", nonce="n", Basic realm="b"`, realm stays "a" and is not overwritten
         * by "b".
         */
        val nextScheme = Regex(",\\s*(?:basic|bearer|digest|negotiate|ntlm|scram)\\s+", RegexOption.IGNORE_CASE).find(after)
        val challenge = after.substring(0, nextScheme?.range?.first ?: after.length).trim()
        return parseOne(challenge)
    }

    private fun parseOne(challenge: String): Challenge? {
        val params = linkedMapOf<String, String>()
        val paramMatcher = Regex("([a-zA-Z0-9-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))")
        for (match in paramMatcher.findAll(challenge)) {
            val name = match.groupValues[1].lowercase()
            // A quoted value takes precedence. An empty quoted value such as realm="" becomes "",
            // which the realm and nonce check below rejects.
            val value = match.groupValues[2].ifEmpty { match.groupValues[3].takeIf { it.isNotEmpty() } ?: "" }
            // When a parameter repeats, the last occurrence wins.
            params[name] = value
        }
        val realm = params["realm"] ?: return null
        val nonce = params["nonce"] ?: return null
        if (realm.isEmpty() || nonce.isEmpty()) return null
        return Challenge(
            realm = realm,
            nonce = nonce,
            opaque = params["opaque"]?.takeIf { it.isNotEmpty() },
            algorithm = params["algorithm"] ?: "MD5",
            qop = params["qop"]?.takeIf { it.isNotEmpty() },
            stale = params["stale"]?.equals("true", ignoreCase = true) ?: false,
            userhash = params["userhash"]?.equals("true", ignoreCase = true) ?: false,
            charset = params["charset"] ?: "UTF-8",
        )
    }

    /** True when this challenge is MD5/MD5-sess digest we know how to answer. */
    fun supports(c: Challenge, bodyAvailable: Boolean = false): Boolean = isSupported(c, bodyAvailable)

    private fun isSupported(challenge: Challenge, bodyAvailable: Boolean = false): Boolean {
        // These are the same checks authorizationHeader enforces. When this returns true, only an
        // empty user makes that call throw.
        if (challenge.userhash) return false
        if (!challenge.charset.equals("UTF-8", ignoreCase = true)) return false
        val alg = challenge.algorithm
        if (!alg.equals("MD5", true) && !alg.equals("MD5-sess", true)) return false
        val qop = challenge.qop ?: return true
        val options = qop.split(",").map { it.trim() }
        return "auth" in options || (bodyAvailable && "auth-int" in options)
    }

    /** MD5 of [s]'s UTF-8 bytes, as lowercase hex. */
    fun md5(s: String): String = md5Hex(s.toByteArray(Charsets.UTF_8))

    fun md5Hex(b: ByteArray): String {
        val digest = MessageDigest.getInstance("MD5").digest(b)
        val sb = StringBuilder(digest.size * 2)
        for (byte in digest) {
            // Masking with 0x0F undoes the sign extension of negative bytes, so byte 0xAB (-85)
            // becomes "ab".
            sb.append(Character.forDigit((byte.toInt() shr 4) and 0x0F, 16))
            sb.append(Character.forDigit(byte.toInt() and 0x0F, 16))
        }
        return sb.toString()
    }

    /**
     * Build an `Authorization: Digest ...` header value answering [challenge].
     *
     * @param method request method ("PUT", "POST", "GET", ...)
     * @param uri request URI used in the digest (request-target, not the full URL)
     * @param cnonce client nonce (random bytes, hex); required when qop is in use
     * @param nc nonce-count, 8 hex digits; required when qop is in use
     * @param body request entity, required only when qop=auth-int is in use
     */
    fun authorizationHeader(
        user: String,
        password: String,
        method: String,
        uri: String,
        challenge: Challenge,
        cnonce: String,
        nc: String = "00000001",
        body: ByteArray? = null,
    ): String {
        if (user.isEmpty()) throw DigestException("RPC username is empty")
        if (challenge.userhash) throw DigestException("RPC server requested userhash, which is not supported")
        if (!challenge.charset.equals("UTF-8", true)) {
            throw DigestException("RPC server requested charset '${challenge.charset}', which is not supported")
        }

        val algorithm = challenge.algorithm
        val supportsSession = algorithm.equals("MD5-sess", ignoreCase = true)
        val supportsMd5 = algorithm.equals("MD5", ignoreCase = true) || supportsSession
        if (!supportsMd5) {
            throw DigestException("RPC server requires Digest algorithm '$algorithm', which is not supported")
        }

        val qopOptions = challenge.qop?.split(",")?.map { it.trim() } ?: emptyList()
        val qop = when {
            // Without qop, the response has no nc or cnonce. When qop is offered, "auth" is chosen
            // over "auth-int" even if a body is given.
            challenge.qop == null -> null
            "auth" in qopOptions -> "auth"
            body != null && "auth-int" in qopOptions -> "auth-int"
            else -> throw DigestException("RPC server requires unsupported quality of protection '${challenge.qop}'")
        }

        var ha1 = md5("$user:${challenge.realm}:$password")
        if (supportsSession) {
            // MD5-sess folds the server nonce and this cnonce into HA1, so the cnonce sent in the
            // header must be the same value passed here.
            ha1 = md5("$ha1:${challenge.nonce}:$cnonce")
        }

        val ha2 = when (qop) {
            "auth-int" -> {
                val entity = body ?: throw DigestException("auth-int requires the request body")
                md5("$method:$uri:${md5Hex(entity)}")
            }
            else -> md5("$method:$uri")
        }

        val digestResponse = if (qop != null) {
            // The nc and cnonce hashed here are the values written to the header, so the caller
            // must pass the ones it intends to send.
            md5("$ha1:${challenge.nonce}:$nc:$cnonce:$qop:$ha2")
        } else {
            md5("$ha1:${challenge.nonce}:$ha2")
        }

        val params = buildList {
            add("username" to user)
            add("realm" to challenge.realm)
            add("nonce" to challenge.nonce)
            add("uri" to uri)
            // Echoes the algorithm exactly as the server spelled it, including its case.
            add("algorithm" to algorithm)
            add("response" to digestResponse)
            if (qop != null) {
                add("qop" to qop)
                add("nc" to nc)
                add("cnonce" to cnonce)
            }
            challenge.opaque?.let { add("opaque" to it) }
        }

        return buildString {
            append("Digest ")
            for ((i, p) in params.withIndex()) {
                if (i > 0) append(", ")
                append(p.first).append('=')
                // Quoted-string parameters: escape backslashes and double quotes.
                if (p.first in setOf("username", "realm", "nonce", "uri", "response", "opaque", "cnonce")) {
                    val escaped = p.second.replace("\\", "\\\\").replace("\"", "\\\"")
                    append('"').append(escaped).append('"')
                } else {
                    append(p.second)
                }
            }
        }
    }

    /** The Request-URI (path + optional query) of [url], e.g. "/" or "/foo/bar". */
    fun requestUri(url: String): String {
        val start = url.indexOf("//").let { if (it >= 0) it + 2 else 0 }
        val slash = url.indexOf('/', start)
        return if (slash < 0) "/" else url.substring(slash)
    }

    /** A fresh random client nonce, hex-encoded. */
    fun newClientNonce(): String = Hex.encode(random8())

    private fun random8(): ByteArray {
        val bytes = ByteArray(8)
        SecureRandom().nextBytes(bytes)
        return bytes
    }
}
