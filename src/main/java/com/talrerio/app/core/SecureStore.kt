/*
 * Keeps secret strings in a private SharedPreferences file named xm-vault, each value AES-GCM
 * encrypted under an AndroidKeyStore key chosen by alias and bound to a context string as
 * associated data. init must run first, since prefs is lateinit. setSecure stores IV and
 * ciphertext together as one Base64 string. getSecure splits it back and needs the same alias and
 * context, or it returns null.
 */
package com.talrerio.app.core

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Secret records: each AES-GCM encrypted under a device-keystore key, its context bound as associated data. */
object SecureStore {
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("xm-vault", Context.MODE_PRIVATE)
    }

    /**
     * Returns the keystore key xm.vault.<alias>, creating a 256-bit AES-GCM key the first time
     * that alias is used.
     */
    private fun key(alias: String): SecretKey {
        val name = "xm.vault.$alias"
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getKey(name, null) as? SecretKey)?.let { return it }
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        kg.init(KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build())
        return kg.generateKey()
    }

    /** Names of stored records that no longer decrypt. */
    fun validateKnownRecords(): List<String> =
        prefs.all.keys.filter { getSecure(it, "default", it) == null && getSecure(it, "default", "migration") == null }

    fun hasSecure(k: String): Boolean = prefs.contains(k)

    fun setSecure(k: String, v: String, alias: String, context: String): Boolean = try {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(alias))
        c.updateAAD(context.toByteArray(Charsets.UTF_8))
        val ct = c.doFinal(v.toByteArray(Charsets.UTF_8))
        // The IV goes in front so getSecure can rebuild the GCM parameters. commit writes
        // synchronously, so the result tells whether the record was stored.
        prefs.edit().putString(k, Base64.getEncoder().encodeToString(c.iv + ct)).commit()
    } catch (_: Exception) { false }

    /** Null when the record is absent or can't be decrypted under [context]. */
    fun getSecure(k: String, alias: String, context: String): String? = try {
        val raw = Base64.getDecoder().decode(prefs.getString(k, null) ?: return null)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the tag length in bits. The first 12 bytes of raw are the IV, and the rest is
        // ciphertext plus tag.
        c.init(Cipher.DECRYPT_MODE, key(alias), GCMParameterSpec(128, raw, 0, 12))
        c.updateAAD(context.toByteArray(Charsets.UTF_8))
        String(c.doFinal(raw, 12, raw.size - 12), Charsets.UTF_8)
    } catch (_: Exception) { null }

    /**
     * Removes only the stored record; the keystore key for its alias stays.
     */
    fun delSecure(k: String): Boolean = prefs.edit().remove(k).commit()

    /**
     * Zeroes the array in place, so every holder of that reference sees zeros afterwards.
     */
    fun wipeByteArray(b: ByteArray) = b.fill(0)
}
