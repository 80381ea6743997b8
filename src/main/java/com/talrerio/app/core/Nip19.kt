package com.talrerio.app.core

/** NIP-19 bare keys and ids: npub / nsec / note. */
object Nip19 {
    data class Decoded(val type: String, val dataHex: String)

    fun npubEncode(hex: String): String = encode("npub", Hex.decode(hex))

    fun nsecEncode(sk: ByteArray): String = encode("nsec", sk)

    private fun encode(hrp: String, b: ByteArray): String {
        require(b.size == 32) { "Expected 32 bytes" }
        return Bech32.encode(hrp, Bech32.convertBits(b, 8, 5, true))
    }

    /** null unless [s] is a valid npub, nsec or note with a 32-byte payload. */
    fun decode(s: String): Decoded? = try {
        val (hrp, words) = Bech32.decode(s)
        val b = Bech32.convertBits(words, 5, 8, false)
        if (hrp in setOf("npub", "nsec", "note") && words.size == 52 && (words[51].toInt() and 15) == 0) Decoded(hrp, Hex.encode(b)) else null
    } catch (_: Exception) { null }
}
