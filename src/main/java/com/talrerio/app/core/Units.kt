package com.talrerio.app.core

import java.math.BigInteger
import java.net.URLEncoder
import kotlin.math.abs

/**
 * Integer-unit helpers and payment-data validation. All money math is `Long`:
 * Lightning in msat/sats, Monero in piconero (1 XMR = 10^12).
 * No floating point anywhere in conversions.
 */
object Units {
    const val MSATS_PER_SAT = 1_000L
    const val MSATS_PER_BTC = 100_000_000L * MSATS_PER_SAT
    const val PICONERO_PER_XMR = 1_000_000_000_000L
    /** Upper bound for a single user-entered amount. */
    val MAX_PICONERO: Long = PICONERO_PER_XMR * 9_000_000L

    fun msatsToSats(msats: Long): Long = msats / MSATS_PER_SAT
    fun formatSats(sats: Long): String = group(sats)
    /**
     * Integer division truncates toward zero, so 1999 msat shows as "1".
     */
    fun formatMsatsAsSats(msats: Long): String = group(msats / MSATS_PER_SAT)

    private fun group(v: Long): String {
        val sign = if (v < 0) "-" else ""
        val digits = abs(v).toString()
        val sb = StringBuilder()
        for ((i, c) in digits.withIndex()) {
            // A comma goes before each group of three trailing digits: 1234567 becomes
            // "1,234,567".
            if (i > 0 && (digits.length - i) % 3 == 0) sb.append(',')
            sb.append(c)
        }
        return sign + sb.toString()
    }

    // ---- Monero payment-data validation ------------------------------------

    private val BASE58 = Regex("^[1-9A-HJ-NP-Za-km-z]+$")

    /**
     * Cheap format sanity check for a Monero address: Base58 alphabet,
     * Monero's prefix characters, and a length of 95 or 106.
     */
    fun isValidMoneroAddressFormat(addr: String): Boolean {
        val a = addr.trim()
        if (!BASE58.matches(a)) return false
        return when (a.length) {
            // A 95-character address may start with '4' or '8'; a 106-character one only with '4'.
            95 -> a[0] == '4' || a[0] == '8'
            106 -> a[0] == '4'
            else -> false
        }
    }

    /**
     * Parse a user-entered XMR amount ("0.000001", "1.5") to piconero using
     * pure integer math on the string's decimal parts — never float, so no
     * rounding during conversion. Fails closed on anything ambiguous instead
     * of silently truncating (e.g. ',' decimals).
     */
    fun parseXmrToPiconero(amount: String): Long {
        val a = amount.trim()
        require(a.isNotEmpty()) { "Enter an amount" }
        require(!a.startsWith("-")) { "Amount must be positive" }
        require(!a.contains(',')) { "Use '.' as the decimal separator" }
        val dot = a.indexOf('.')
        val whole = if (dot >= 0) a.substring(0, dot) else a
        // ".5" parses as 0.5; "5." leaves an empty fraction, read as 0.
        val wholeClean = whole.ifEmpty { "0" }
        val fracPart = if (dot >= 0) a.substring(dot + 1) else ""
        // Signs like '+', spaces and exponents fail here; a lone "." passes but is rejected below
        // as zero.
        require(wholeClean.all { it.isDigit() } && fracPart.all { it.isDigit() }) {
            "Amount must be a number"
        }
        require(fracPart.length <= 12) { "Monero supports at most 12 decimals" }
        val w = wholeClean.toLongOrNull() ?: throw IllegalArgumentException("Amount is too large")
        // Right-padding makes the fraction a piconero count: "1.5" gives 1 and "500000000000",
        // total 1_500_000_000_000.
        val f = fracPart.padEnd(12, '0').toLongOrNull() ?: throw IllegalArgumentException("Amount is too large")
        // Reject amounts whose piconero count would overflow a signed Long.
        if (w > (Long.MAX_VALUE - f) / PICONERO_PER_XMR) throw IllegalArgumentException("Amount is too large")
        val total = w * PICONERO_PER_XMR + f
        require(total > 0) { "Amount must be greater than zero" }
        require(total <= MAX_PICONERO) { "Amount is too large" }
        return total
    }

    /** Piconero → decimal XMR string (12 decimals, trailing zeros trimmed). */
    fun formatPiconero(p: Long): String {
        // BigInteger takes the absolute value so that Long.MIN_VALUE cannot overflow.
        val bi = BigInteger.valueOf(p).abs()
        if (bi.signum() == 0) return "0"
        val sign = if (p < 0) "-" else ""
        val parts = bi.divideAndRemainder(BigInteger.valueOf(PICONERO_PER_XMR))
        // Example: 1 becomes "0.000000000001" and 1_500_000_000_000 becomes "1.5".
        val frac = parts[1].toString().padStart(12, '0').trimEnd('0')
        return if (frac.isEmpty()) "$sign${parts[0]}" else "$sign${parts[0]}.$frac"
    }

    /** A BIP21-style `monero:` recipient URI with optional amount and label. */
    fun moneroPaymentUri(address: String, amountPiconero: Long? = null, label: String? = null): String {
        require(isValidMoneroAddressFormat(address)) { "Invalid Monero address" }
        val sb = StringBuilder("monero:").append(address)
        val params = mutableListOf<String>()
        // Zero or negative amounts leave tx_amount out of the URI.
        if (amountPiconero != null && amountPiconero > 0) {
            params += "tx_amount=${formatPiconero(amountPiconero)}"
        }
        if (!label.isNullOrBlank()) {
            // URLEncoder form-encodes, so spaces in the label become '+'.
            params += "recipient_name=${URLEncoder.encode(label.trim(), "UTF-8")}"
        }
        if (params.isNotEmpty()) sb.append('?').append(params.joinToString("&"))
        return sb.toString()
    }
}
