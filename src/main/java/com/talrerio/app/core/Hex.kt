package com.talrerio.app.core

object Hex {
    private const val DIGITS = "0123456789abcdef"

    /** Lowercase hex. */
    fun encode(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        for (x in b) sb.append(DIGITS[(x.toInt() shr 4) and 15]).append(DIGITS[x.toInt() and 15])
        return sb.toString()
    }

    /** Either case; throws IllegalArgumentException on odd length or a non-hex char. */
    fun decode(s: String): ByteArray {
        require(s.length % 2 == 0) { "Odd hex length" }
        return ByteArray(s.length / 2) { ((nib(s[2 * it]) shl 4) or nib(s[2 * it + 1])).toByte() }
    }

    // ASCII only: Character.digit would also take non-ASCII digits.
    private fun nib(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("Bad hex char")
    }
}
