/*
 * Turns a 32-byte secret key and a password into a portable text backup, and back again. encrypt
 * derives an AES key from the password with a fresh salt, seals the key under a fresh nonce,
 * records the parameters in JSON and wraps the result. decrypt undoes each step, re-derives the
 * key from the stored salt and iteration count, and checks that the recovered key is usable.
 */
package com.talrerio.app.core

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Encrypted secret-key backup — PBKDF2-SHA256 (600k iterations) + AES-256-GCM.
 * Payload is JSON {v,kdf,iter,salt,nonce,ct} with binary fields in standard Base64;
 * the whole JSON text is Base64-encoded again.
 */
object BackupCodec {
    private const val VERSION = 1
    private const val KDF_ITERATIONS = 600000
    private const val SALT_LEN = 16
    private const val NONCE_LEN = 12
    private const val GCM_TAG_BITS = 128

    fun encrypt(sk: ByteArray, password: String): String {
        // Only 32-byte keys are accepted, which matches the size that decrypt requires after
        // decrypting.
        require(sk.size == 32) { "Invalid secret key size" }
        require(password.length >= 8) { "Password too short" }

        val random = SecureRandom()
        // A new salt and nonce on each call means the same key and password give different output
        // each time.
        val salt = ByteArray(SALT_LEN).also { random.nextBytes(it) }
        val nonce = ByteArray(NONCE_LEN).also { random.nextBytes(it) }
        val kek = deriveKey(password, salt, KDF_ITERATIONS)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(kek, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
        // This associated data is authenticated but not stored, so decrypt must pass the identical
        // bytes or the tag check fails.
        cipher.updateAAD("xm-arcade-backup-v1".toByteArray(Charsets.UTF_8))
        // The 16-byte tag is appended to the ciphertext, so a 32-byte key gives a 48-byte ct.
        val ct = cipher.doFinal(sk)

        val payload = JSONObject()
            .put("v", VERSION)
            .put("kdf", "pbkdf2-sha256")
            .put("iter", KDF_ITERATIONS)
            .put("salt", Base64.getEncoder().encodeToString(salt))
            .put("nonce", Base64.getEncoder().encodeToString(nonce))
            .put("ct", Base64.getEncoder().encodeToString(ct))
        kek.fill(0)

        return Base64.getEncoder().encodeToString(payload.toString().toByteArray(Charsets.UTF_8))
    }

    fun decrypt(backupB64: String, password: String): ByteArray {
        try {
            // trim accepts surrounding whitespace, such as a newline in pasted text.
            val json = String(Base64.getDecoder().decode(backupB64.trim()), Charsets.UTF_8)
            val obj = JSONObject(json)

            // Missing fields fall back to 0 or an empty string, so they fail the checks below with
            // a readable message.
            val version = obj.optInt("v", 0)
            require(version == VERSION) { "Unsupported backup version $version (expected $VERSION)" }
            val kdf = obj.optString("kdf", "")
            require(kdf == "pbkdf2-sha256") { "Unsupported KDF $kdf" }
            val iter = obj.optInt("iter", 0)
            // The count comes from the payload, so it is bounded. For example, 600000 passes and
            // 50000 is rejected.
            require(iter in 100000..2_000_000) { "Invalid KDF iterations" }

            val salt = Base64.getDecoder().decode(obj.getString("salt"))
            val nonce = Base64.getDecoder().decode(obj.getString("nonce"))
            val ct = Base64.getDecoder().decode(obj.getString("ct"))

            require(salt.size == SALT_LEN) { "Invalid salt length" }
            require(nonce.size == NONCE_LEN) { "Invalid nonce length" }
            // A valid backup's ct is 48 bytes.
            require(ct.size <= 1024) { "Ciphertext too large" }

            // Uses the stored count rather than KDF_ITERATIONS, so any in-range count can be
            // decrypted.
            val kek = deriveKey(password, salt, iter)
            var sk: ByteArray? = null
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(kek, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
                cipher.updateAAD("xm-arcade-backup-v1".toByteArray(Charsets.UTF_8))
                sk = cipher.doFinal(ct)

                require(sk.size == 32) { "Decrypted size invalid" }
                // A 32-byte result that Secp.pubkey rejects is reported as unusable, and the
                // original exception is dropped.
                try { Secp.pubkey(sk) } catch (_: Exception) {
                    throw IllegalArgumentException("This backup does not contain a usable key")
                }
                return sk
            } finally {
                // Runs on both return and throw, so the derived key is always zeroed.
                kek.fill(0)
                // Wipe plaintext of the wrong size before it is discarded
                if (sk != null && sk.size != 32) {
                    SecureStore.wipeByteArray(sk)
                }
            }
        } catch (e: Exception) {
            // Authentication failures are recognised by exception type or by provider message text
            // and reported as one generic error. Every other exception is rethrown unchanged.
            if (e is javax.crypto.AEADBadTagException || e.message?.contains("Tag mismatch") == true || e.message?.contains("mac check") == true) {
                throw IllegalArgumentException("Wrong password or corrupted backup")
            }
            throw e
        }
    }

    private fun deriveKey(password: String, salt: ByteArray, iterations: Int = KDF_ITERATIONS): ByteArray {
        // A 256-bit output gives the AES-256 key.
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
        val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val key = skf.generateSecret(spec).encoded
        spec.clearPassword()
        return key
    }
}
