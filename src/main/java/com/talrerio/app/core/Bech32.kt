package com.talrerio.app.core

/** BIP-173 bech32 (not bech32m), without the 90-char limit since BOLT-11 invoices are longer. */
object Bech32 {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val GEN = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    private fun polymod(values: IntArray): Int {
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if ((top shr i) and 1 == 1) chk = chk xor GEN[i]
        }
        return chk
    }

    private fun hrpExpand(hrp: String): IntArray =
        (hrp.map { it.code shr 5 } + 0 + hrp.map { it.code and 31 }).toIntArray()

    /** (lowercase hrp, 5-bit data words without the 6-word checksum). */
    fun decode(s: String): Pair<String, ByteArray> {
        require(s == s.lowercase() || s == s.uppercase()) { "Mixed case" }
        val str = s.lowercase()
        val pos = str.lastIndexOf('1')
        require(pos >= 1) { "Missing separator or empty hrp" }
        require(pos + 7 <= str.length) { "Too short checksum" }
        val hrp = str.substring(0, pos)
        require(hrp.all { it.code in 33..126 }) { "Bad hrp char" }
        val data = IntArray(str.length - pos - 1) {
            CHARSET.indexOf(str[pos + 1 + it]).also { v -> require(v >= 0) { "Bad char" } }
        }
        require(polymod(hrpExpand(hrp) + data) == 1) { "Bad checksum" }
        return hrp to ByteArray(data.size - 6) { data[it].toByte() }
    }

    /** bech32 string for [hrp] and 5-bit [words]. */
    fun encode(hrp: String, words: ByteArray): String {
        val data = IntArray(words.size) { words[it].toInt() }
        val mod = polymod(hrpExpand(hrp) + data + IntArray(6)) xor 1
        val sb = StringBuilder(hrp).append('1')
        for (w in data) sb.append(CHARSET[w])
        for (i in 0 until 6) sb.append(CHARSET[(mod shr (5 * (5 - i))) and 31])
        return sb.toString()
    }

    /**
     * Regroups [from]-bit values into [to]-bit values. With [pad] a partial last group is
     * zero-padded; without, leftover bits are dropped (callers check padding themselves).
     */
    fun convertBits(data: ByteArray, from: Int, to: Int, pad: Boolean): ByteArray {
        var acc = 0
        var bits = 0
        val maxv = (1 shl to) - 1
        val out = java.io.ByteArrayOutputStream()
        for (b in data) {
            val v = b.toInt() and 0xff
            require(v shr from == 0) { "Value out of range" }
            acc = (acc shl from) or v
            bits += from
            while (bits >= to) { bits -= to; out.write((acc shr bits) and maxv) }
        }
        if (pad && bits > 0) out.write((acc shl (to - bits)) and maxv)
        return out.toByteArray()
    }
}
