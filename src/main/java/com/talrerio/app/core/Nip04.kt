/*
 * Encrypts and decrypts text with AES-256-CBC, keyed by Secp.sharedX of our secret key and the
 * peer's public key. The output is base64 ciphertext, then "?iv=", then the base64 IV. Decrypt
 * splits that form apart, and both directions build their cipher through one helper.
 */
package com.talrerio.app.core

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** NIP-04 (legacy DMs / NWC fallback): AES-256-CBC keyed by the unhashed ECDH x, "ct?iv=iv" in base64. */
object Nip04 {
    private fun cipher(mode: Int, sk: ByteArray, pubHex: String, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(Secp.sharedX(sk, pubHex), "AES"), IvParameterSpec(iv))
        }

    fun encrypt(text: String, sk: ByteArray, pubHex: String): String {
        // CBC takes a 16-byte IV, so only the first 16 of the 32 bytes are kept.
        val iv = random32().copyOf(16)
        val ct = cipher(Cipher.ENCRYPT_MODE, sk, pubHex, iv).doFinal(text.toByteArray(Charsets.UTF_8))
        val b64 = Base64.getEncoder()
        return b64.encodeToString(ct) + "?iv=" + b64.encodeToString(iv)
    }

    fun decrypt(content: String, sk: ByteArray, pubHex: String): String {
        val parts = content.split("?iv=")
        // Text with no "?iv=", or with it more than once, is rejected here.
        require(parts.size == 2) { "Malformed NIP-04 content" }
        val b64 = Base64.getDecoder()
        return String(cipher(Cipher.DECRYPT_MODE, sk, pubHex, b64.decode(parts[1])).doFinal(b64.decode(parts[0])), Charsets.UTF_8)
    }
}
