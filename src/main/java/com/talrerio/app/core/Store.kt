package com.talrerio.app.core

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

// Typed synchronous KV store. Secret keys are kept in SecureStore.
// Writes use commit() and fail closed for secret keys.
object Store {
    private var appCtx: Context? = null
    private lateinit var prefs: SharedPreferences
    var vaultProblems: List<String> = emptyList()
        private set

    private val SECURE_KEYS = setOf(
        "xm.session.v1",
        "xm.nwc.v1",
        "xm.xmr.v1",
        "xm.xmr.mode.v1",
        "xm.cache.v1"
    )

    /**
     * Must run before any other member; prefs is lateinit and would throw if read first. Failures
     * are swallowed so startup continues.
     */
    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        prefs = ctx.applicationContext.getSharedPreferences("xm-arcade", Context.MODE_PRIVATE)
        try {
            SecureStore.init(ctx)
        } catch (_: Exception) {
        }
        try {
            vaultProblems = SecureStore.validateKnownRecords()
        } catch (_: Exception) {
        }
        try {
            for (k in SECURE_KEYS) {
                if (prefs.contains(k) && !SecureStore.hasSecure(k)) {
                    // One-time forward migration: prove an exact encrypted round
                    // trip BEFORE deleting the legacy cleartext.
                    val old = prefs.getString(k, "") ?: ""
                    // An empty legacy value is never migrated, so its cleartext stays. Deletion is
                    // only tried after setSecure reports success.
                    if (old.isNotEmpty() && SecureStore.setSecure(k, old, "default", k)) {
                    val verified = SecureStore.getSecure(k, "default", k)
                    // Cleartext is removed only when the read-back matches exactly; on a mismatch
                    // it stays and nothing is reported.
                    if (verified == old && !prefs.edit().remove(k).commit()) {
                        vaultProblems = vaultProblems + ("$k (legacy copy retained)")
                    }
                    }
                } else if (prefs.contains(k) && SecureStore.hasSecure(k)) {
                    // An encrypted value exists. Remove the cleartext only when
                    // the current or the migration domain can read it. A failed
                    // removal is reported. An unreadable ciphertext deliberately
                    // blocks the delete so the only readable copy is kept.
                    val canRemove = SecureStore.getSecure(k, "default", k) != null ||
                        SecureStore.getSecure(k, "default", "migration") != null
                    if (canRemove && !prefs.edit().remove(k).commit()) vaultProblems = vaultProblems + ("$k (legacy copy retained)")
                    else if (!canRemove) vaultProblems = vaultProblems + ("$k (encrypted copy unreadable; plaintext copy retained)")
                }
            }
        } catch (_: Exception) {
        }
    }

    fun isSecureKey(k: String): Boolean {
        // Matching is by prefix on the fixed keys, then by substring, so any key containing "nwc",
        // "xmr", "session" or "groupKeys" is routed to SecureStore.
        if (SECURE_KEYS.any { k.startsWith(it) }) return true
        return k.contains("nwc") || k.contains("xmr") || k.contains("session") || k.contains("groupKeys")
    }

    // ---- deletion ----
    fun del(k: String): Boolean {
        // Commit both sides. A false return means the caller cannot claim the
        // secret was destroyed.
        val a = if (isSecureKey(k)) SecureStore.delSecure(k) else true
        // Also removes any cleartext copy of a secret key.
        val r = prefs.edit().remove(k).commit()
        // Both removals run before the results are combined, so one failing does not skip the
        // other.
        return r && a
    }

    // ---- strings (secrets encrypted) ----
    fun setStr(k: String, v: String): Boolean = if (isSecureKey(k)) SecureStore.setSecure(k, v, "default", k) else prefs.edit().putString(k, v).commit()
    fun getStr(k: String, d: String = ""): String {
        if (!isSecureKey(k)) return prefs.getString(k, null) ?: d
        // The current domain has priority; the migration domain is the
        // fallback, and d is returned when neither can be read.
        val primary = SecureStore.getSecure(k, "default", k)
        if (primary != null) return primary
        return SecureStore.getSecure(k, "default", "migration") ?: d
    }
    /**
     * For secret keys only the encrypted copy counts; a leftover cleartext entry does not.
     */
    fun has(k: String): Boolean = if (isSecureKey(k)) SecureStore.hasSecure(k) else prefs.contains(k)

    // ---- booleans ----
    fun setBool(k: String, v: Boolean): Boolean = prefs.edit().putBoolean(k, v).commit()
    fun getBool(k: String, d: Boolean = false): Boolean = prefs.getBoolean(k, d)

    // ---- ints ----
    fun setInt(k: String, v: Int): Boolean = prefs.edit().putInt(k, v).commit()
    fun getInt(k: String, d: Int = 0): Int = prefs.getInt(k, d)

    // ---- longs ----
    fun setLong(k: String, v: Long): Boolean = prefs.edit().putLong(k, v).commit()
    fun getLong(k: String, d: Long = 0L): Long = prefs.getLong(k, d)

    // ---- doubles (Double.toBits for lossless roundtrip) ----
    fun setDouble(k: String, v: Double): Boolean = prefs.edit().putLong(k, v.toBits()).commit()
    /**
     * The contains check is needed because a missing key would decode 0L as 0.0 instead of
     * returning d.
     */
    fun getDouble(k: String, d: Double = 0.0): Double = if (prefs.contains(k)) Double.fromBits(prefs.getLong(k, 0L)) else d

    // ---- string lists ----
    // Stored as a JSON array string; empty entries are dropped on read.
    // Values still kept as an Android StringSet are migrated on read.
    fun setStrList(k: String, v: List<String>): Boolean = setStr(k, JSONArray(v).toString())
    fun getStrList(k: String, d: List<String> = emptyList()): List<String> {
        // A value still kept as a StringSet can't be read as a string and goes to the migration.
        val raw = try { getStr(k, "") } catch (_: ClassCastException) { "" }
        // Unparseable JSON falls back to the legacy StringSet, then to d.
        if (raw.isNotEmpty()) return try { val a = JSONArray(raw); (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } } catch (_: Exception) { legacyStringSet(k, d) }
        return legacyStringSet(k, d)
    }
    private fun legacyStringSet(k: String, d: List<String>): List<String> {
        val s = prefs.getStringSet(k, null) ?: return d
        val items = s.toList()
        // The set has no defined order, so the list takes its iteration order. The write result is
        // ignored.
        setStrList(k, items)
        return items
    }

    // ---- JSON objects & arrays (encrypted when secret) ----
    fun setObj(k: String, o: JSONObject): Boolean = if (isSecureKey(k)) SecureStore.setSecure(k, o.toString(), "default", k) else prefs.edit().putString(k, o.toString()).commit()
    /**
     * Returns null both when the key is absent and when the text is not a JSON object.
     */
    fun getObj(k: String): JSONObject? = try { (if (isSecureKey(k)) SecureStore.getSecure(k, "default", k) ?: SecureStore.getSecure(k, "default", "migration") else prefs.getString(k, null))?.let { JSONObject(it) } } catch (_: Exception) { null }
    fun setArr(k: String, a: JSONArray): Boolean = setStr(k, a.toString())
    fun getArr(k: String): JSONArray? = try { val s = getStr(k, ""); if (s.isEmpty()) null else JSONArray(s) } catch (_: Exception) { null }
}
