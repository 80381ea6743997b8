/*
 * Derives one conversation key per peer pair, then derives a ChaCha20 key, a nonce and a MAC key
 * for each message from its 32-byte nonce. Encrypt length-prefixes and pads the text, enciphers it
 * and appends an HMAC over the nonce and ciphertext. It emits base64 of version byte 2, the nonce,
 * the ciphertext and the MAC. Decrypt checks sizes, version and MAC before it deciphers anything,
 * then checks the padding.
 */
package com.talrerio.app.core

import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.ChaCha20ParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** NIP-44 version 2: ECDH + HKDF + padding + ChaCha20 + HMAC-SHA256, base64. */
object Nip44 {
    /**
     * The MAC covers the parts concatenated in the order given.
     */
    private fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); parts.forEach { update(it) }; doFinal() }

    /** HKDF-extract(salt "nip44-v2", shared x). Symmetric between the two parties. */
    fun conversationKey(sk: ByteArray, pubHex: String): ByteArray =
        hmac("nip44-v2".toByteArray(), Secp.sharedX(sk, pubHex))

    /** HKDF-expand(convKey, info = nonce, 76): chacha key 32 | chacha nonce 12 | hmac key 32. */
    private fun messageKeys(convKey: ByteArray, nonce: ByteArray): ByteArray {
        require(convKey.size == 32 && nonce.size == 32) { "Bad key or nonce length" }
        var t = ByteArray(0)
        var okm = ByteArray(0)
        // Each round is HMAC(convKey, previous block | nonce | counter); three 32-byte rounds give
        // 96 bytes, which are cut to 76.
        for (i in 1..3) { t = hmac(convKey, t, nonce, byteArrayOf(i.toByte())); okm += t }
        return okm.copyOf(76)
    }

    /**
     * Always runs in ENCRYPT_MODE: ChaCha20 XORs a keystream, so the same call also deciphers.
     */
    private fun chacha(k: ByteArray, data: ByteArray): ByteArray {
        val nonce = k.copyOfRange(32, 44)
        val key = SecretKeySpec(k.copyOfRange(0, 32), "ChaCha20")
        // Conscrypt's "ChaCha20" (Android, Robolectric) takes a 12-byte IV (counter 0) and picks a random nonce for
        // any other spec; the JDK's provider wants a ChaCha20ParameterSpec, which Android lacks.
        val c = try { Cipher.getInstance("ChaCha20").apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(nonce)) } }
            catch (_: GeneralSecurityException) { Cipher.getInstance("ChaCha20").apply { init(Cipher.ENCRYPT_MODE, key, ChaCha20ParameterSpec(nonce, 0)) } }
        return c.doFinal(data)
    }

    private fun paddedLen(len: Int): Int {
        if (len <= 32) return 32
        // E.g. len 300: the next power is 512 and the chunk is 64, giving 320; len 33: the next
        // power is 64 and the chunk is 32, giving 64.
        val nextPower = Integer.highestOneBit(len - 1) shl 1
        val chunk = if (nextPower <= 256) 32 else nextPower / 8
        return chunk * ((len - 1) / chunk + 1)
    }

    fun encrypt(plaintext: String, convKey: ByteArray, nonce: ByteArray): String {
        val pt = plaintext.toByteArray(Charsets.UTF_8)
        require(pt.size in 1..65535) { "Plaintext length must be 1..65535 bytes" }
        val padded = ByteArray(2 + paddedLen(pt.size))
        // Big-endian two-byte length, which is why the plaintext is limited to 65535 bytes.
        padded[0] = (pt.size shr 8).toByte(); padded[1] = pt.size.toByte()
        pt.copyInto(padded, 2)
        val k = messageKeys(convKey, nonce)
        val ct = chacha(k, padded)
        val mac = hmac(k.copyOfRange(44, 76), nonce, ct)
        return Base64.getEncoder().encodeToString(byteArrayOf(2) + nonce + ct + mac)
    }

    fun encryptRandom(plaintext: String, convKey: ByteArray): String = encrypt(plaintext, convKey, random32())

    /** Throws on unknown version, bad length, bad MAC or bad padding. */
    fun decrypt(payload: String, convKey: ByteArray): String {
        require(payload.isNotEmpty() && payload[0] != '#') { "Unknown encryption version" }
        // The bounds follow from the format. 99 bytes is the version, nonce, minimum 34-byte
        // padded block and MAC. 65603 is the same with 65535 bytes padded to 65536. 132 and 87472
        // are their base64 lengths.
        require(payload.length in 132..87472) { "Invalid payload size" }
        val d = Base64.getDecoder().decode(payload)
        require(d.size in 99..65603) { "Invalid data size" }
        require(d[0].toInt() == 2) { "Unknown encryption version ${d[0]}" }
        val nonce = d.copyOfRange(1, 33)
        val ct = d.copyOfRange(33, d.size - 32)
        val k = messageKeys(convKey, nonce)
        // The MAC is checked before anything is deciphered.
        require(java.security.MessageDigest.isEqual(hmac(k.copyOfRange(44, 76), nonce, ct), d.copyOfRange(d.size - 32, d.size))) { "Invalid MAC" }
        val padded = chacha(k, ct)
        val len = ((padded[0].toInt() and 0xff) shl 8) or (padded[1].toInt() and 0xff)
        // The prefix must name a length whose padded size matches the deciphered block exactly.
        require(len >= 1 && padded.size == 2 + paddedLen(len)) { "Invalid padding" }
        return String(padded, 2, len, Charsets.UTF_8)
    }
}
