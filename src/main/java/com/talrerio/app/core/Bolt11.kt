package com.talrerio.app.core

/**
 * BOLT-11 invoice parser. Unknown **even** required fields are rejected,
 * duplicate single fields refused, sub-msat amounts rejected, and unknown
 * networks / required feature bits refused (an even bit this parser doesn't
 * list is fatal; odd / optional bits are ignored).
 *
 * The signature is not cryptographically verified here; it is only extracted.
 * The parse still has to be byte-exact to read the fields.
 *
 * [parse] throws [InvalidInvoice]; [tryParse] returns a `Result`.
 */
object Bolt11 {
    /** A fully parsed BOLT-11 invoice. Fields the invoice omits are null. */
    data class Invoice(
        /** The invoice after trimming and removing any `lightning:` prefix. */
        val raw: String,
        /** Network tag: "bc" mainnet, "tb" testnet, "bcrt" regtest, "tbs" signet. */
        val currency: String,
        /** Amount in millisatoshis, or null for an amountless ("any amount") invoice. */
        val amountMsats: Long?,
        /** Invoice creation time, seconds since the epoch. */
        val timestamp: Long,
        /** 32-byte payment hash, hex (the p field — the invoice identifier). */
        val paymentHash: String?,
        /** 32-byte payment secret, hex (the s field; present in modern invoices). */
        val paymentSecret: String?,
        /** Plain-text description (the d field), or null. */
        val description: String?,
        /** 32-byte description hash, hex (the h field).
         *  Mutually exclusive with [description]. */
        val descriptionHash: String?,
        /** Payee node public key, hex (the n field), if the invoice carries one. */
        val payeePubkey: String?,
        /** Seconds after [timestamp] the invoice is valid for (BOLT-11 default 3600). */
        val expirySeconds: Long,
        /** Minimum CLTV delta for the final hop (the c field; BOLT-11 default 18). */
        val minFinalCltvExpiry: Long,
        /** Fallback fields (f): the bytes after the version word read as UTF-8 text,
         *  kept only when 25..90 characters long. */
        val fallbackAddresses: List<String>,
        /** Routing hints (r fields), each the raw field bytes as hex. */
        val routingHints: List<String>,
        /** Feature-bits field (the 9 field) as hex, or null. */
        val featureBits: String?,
        /** Even feature-bit indices set in the 9 field (bit 0 is the lowest bit of its last
         *  5-bit word), in ascending order. */
        val requiredFeatures: Set<Int> = emptySet(),
        /** The trailing 104-word signature part (signature and recovery id) as hex. */
        val signature: String?,
        /** The odd (optional) field type numbers present that this parser doesn't understand. */
        val unknownOptionalTypes: List<Int>,
    ) {
        /** Unix-seconds when this invoice expires. */
        fun expiresAt(): Long = timestamp + expirySeconds

        /** True when [now] is at or past [expiresAt] — the invoice can no longer be paid. */
        fun isExpired(now: Long = nowSec()): Boolean = now >= expiresAt()

        /** True when the BOLT-11 timestamp is ahead of [now] by more than
         *  [skewSeconds] — a tampered/future date; callers may warn on this. */
        fun isFromFuture(now: Long = nowSec(), skewSeconds: Long = 600): Boolean = timestamp > now + skewSeconds
    }

    /** Thrown for any input that is not a parseable BOLT-11 invoice. */
    class InvalidInvoice(message: String) : IllegalArgumentException(message)

    /** Hard defaults per BOLT 11. */
    const val DEFAULT_EXPIRY_SECONDS = 3600L
    const val DEFAULT_MIN_FINAL_CLTV = 18L

    /** msat per bitcoin (10^11). */
    private const val MSAT_PER_BTC = 100_000_000_000L // 10^11 (10^8 sat × 10^3 msat)

    /** Number of trailing 5-bit words holding the signature and recovery id. */
    private const val SIGNATURE_WORDS = 104

    /** msat-per-unit for the hrp multiplier. The `p` (pico-bitcoin, 0.1 msat) case is
     *  handled separately so it can require a multiple of 10 rather than dividing
     *  truncatingly. */
    private val MULTIPLIER_MSATS: Map<Char, Long> = mapOf(
        'm' to MSAT_PER_BTC / 1_000L,   // 10^8: milli-bitcoin = 100 000 sat
        'u' to MSAT_PER_BTC / 1_000_000L, // 10^5: micro-bitcoin = 100 sat
        'n' to MSAT_PER_BTC / 1_000_000_000L, // 10^2: nano-bitcoin = 0.1 sat
        'p' to 0L, // pico-bitcoin = 0.1 msat, handled specially
    )

    /** The even (required) feature bits this parser accepts; any other even bit set in
     *  the 9 field rejects the whole invoice. */
    private val KNOWN_REQUIRED_FEATURE_BITS: Set<Int> =
        setOf(0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34)

    /** Bitcoin mainnet, Bitcoin Testnet, regtest, signet. */
    val KNOWN_CURRENCIES: Set<String> = setOf("bc", "tb", "bcrt", "tbs")

    /**
     * 21,000,000 × 10^11 = 2.1 × 10^18 msat, below Long.MAX_VALUE (about 9.22 × 10^18), so the
     * product cannot overflow.
     */
    private val MAX_MSATS: Long = 21_000_000L * MSAT_PER_BTC

    /** Parses [invoice], throwing [InvalidInvoice] if it isn't parseable. */
    fun parse(invoice: String): Invoice = tryParse(invoice).getOrThrow()

    /** Non-throwing parse. */
    fun tryParse(invoice: String): Result<Invoice> = runCatching { decode(invoice) }

    /** Amount in msats, or null if unparseable. Convenience for rendering. */
    fun amountMsatsOrNull(invoice: String): Long? = tryParse(invoice).getOrNull()?.amountMsats

    private fun decode(invoice: String): Invoice {
        // Only the exact "lightning:" or "LIGHTNING:" prefix is removed, so "Lightning:..."
        // reaches bech32 as is.
        val s = invoice.trim().removePrefix("lightning:").removePrefix("LIGHTNING:")
        if (s.isEmpty()) throw InvalidInvoice("Empty invoice")
        // Whitespace is checked after trim, so only inner spaces or newlines fail here.
        if (s.any { it.isWhitespace() }) throw InvalidInvoice("Invoice contains whitespace")
        // Accept a fully-upper-case invoice: analyse it as lowercase.
        // Mixed case can't be disambiguated from a corrupted paste, so leave it and let
        // bech32 reject any genuinely mixed-case string.
        val hasLower = s.any { !it.isUpperCase() && it.isLetter() }
        // The string is lowercased only when it has no lowercase letter; digits are not letters,
        // so "LNBC1..." becomes "lnbc1...". Mixed case passes through unchanged.
        val normalized = if (hasLower) s else s.lowercase()

        val (hrp, words) = try {
            Bech32.decode(normalized)
        } catch (ex: IllegalArgumentException) {
            // Bech32 errors are rethrown as InvalidInvoice, so tryParse returns one failure type
            // for callers.
            throw InvalidInvoice("Not a valid bech32 invoice: ${ex.message}")
        }
        if (!hrp.startsWith("ln")) {
            throw InvalidInvoice("Not a Lightning invoice (hrp must start with 'ln')")
        }
        val currency = currencyOf(hrp)
        val amountMsats = amountOf(hrp)

        // The invoice data part is `words` minus a leading 7-word (35-bit) timestamp and
        // a trailing 104-word (520-bit) signature. The timestamp range check precedes the
        // tagged-field loop.
        val dataWords = words.size - SIGNATURE_WORDS
        // A word list shorter than the 104 signature words gives a negative dataWords, which this
        // check also rejects.
        if (dataWords < 7) throw InvalidInvoice("Invoice data part is truncated")
        var timestamp = 0L
        // Seven 5-bit words form a 35-bit big-endian value, so the result is never negative and
        // fits a Long.
        for (i in 0 until 7) timestamp = (timestamp shl 5) or (words[i].toLong() and 0x1FL)
        // A zero timestamp is the only rejected value, since 35 bits cannot be negative.
        if (timestamp <= 0) throw InvalidInvoice("Invoice has no timestamp")

        // Signature: the trailing 65 bytes (signature plus recovery id), hex.
        val signature = toHex(bytesOf(words.copyOfRange(dataWords, words.size), false))

        // ── Tagged fields ──
        var paymentHash: String? = null
        var paymentSecret: String? = null
        var description: String? = null
        var descriptionHash: String? = null
        var payeePubkey: String? = null
        var featureBits: String? = null
        var requiredFeatures: Set<Int> = emptySet()
        var expiry: Long? = null
        var minFinal: Long? = null
        val fallbacks = ArrayList<String>()
        val routing = ArrayList<String>()
        val unknownOptional = ArrayList<Int>()

        var i = 7
        while (i < dataWords) {
            if (i + 2 >= words.size - SIGNATURE_WORDS + 2) break
            val type = words[i].toInt() and 0x1F
            // A tagged field must have its 3-word header inside the data part and its
            // declared length inside the data part; otherwise the invoice is truncated.
            if (i + 2 > dataWords) throw InvalidInvoice("Truncated tag header")
            // The length is two 5-bit words, big-endian, so a field holds at most 1023 words.
            val len = ((words[i + 1].toInt() and 0x1F) shl 5) or (words[i + 2].toInt() and 0x1F)
            val start = i + 3
            val end = start + len
            if (end > dataWords) throw InvalidInvoice("Tag $type overruns the invoice")
            val value = words.copyOfRange(start, end)

            when (type) {
                // requireSingle runs before assignment, so a second p field is rejected. 32 bytes
                // come from 52 words (260 bits, 4 padding bits); a 53-word field gives 33 bytes
                // and fails.
                1 -> { requireSingle(paymentHash, "p"); paymentHash = toHex(exactBytes(value, 32, "payment hash")) }
                16 -> { requireSingle(paymentSecret, "s"); paymentSecret = toHex(exactBytes(value, 32, "payment secret")) }
                13 -> { requireSingle(description, "d"); description = String(bytesOf(value), Charsets.UTF_8) }
                23 -> { requireSingle(descriptionHash, "h"); descriptionHash = toHex(exactBytes(value, 32, "description hash")) }
                // 33 bytes come from 53 words (265 bits, 1 padding bit).
                19 -> { requireSingle(payeePubkey, "n"); payeePubkey = toHex(exactBytes(value, 33, "payee public key")) }
                6 -> {
                    requireSingle(expiry, "x")
                    // An x field encoding zero is rejected; only an absent field falls back to
                    // DEFAULT_EXPIRY_SECONDS.
                    expiry = intOf(value, "expiry"); if (expiry <= 0) throw InvalidInvoice("Invalid expiry")
                }
                24 -> {
                    requireSingle(minFinal, "c")
                    minFinal = intOf(value, "min_final_cltv_expiry"); if (minFinal <= 0) throw InvalidInvoice("Invalid min_final_cltv_expiry")
                }
                5 -> {
                    requireSingle(featureBits, "9")
                    if (value.isEmpty()) throw InvalidInvoice("Empty feature field (9)")
                    // The field is a bit field of 5-bit words, so its low bits are no padding.
                    // Keep the raw hex on the invoice but record only the even (required)
                    // bit indices for the gate below.
                    featureBits = toHex(bytesOf(value, false))
                    // Odd bits are dropped here. They stay visible only in the featureBits hex.
                    requiredFeatures = featureBitIndices(value).filter { it % 2 == 0 }.toSet()
                }
                9 -> {
                    if (value.isEmpty()) throw InvalidInvoice("Empty fallback address")
                    // The first 5-bit word is the fallback version; the rest is read as text
                    // and kept only when it has an address-like length.
                    val address = String(bytesOf(value.copyOfRange(1, value.size)), Charsets.UTF_8)
                    // Fallback text outside 25..90 characters is dropped silently, not rejected;
                    // several f fields may each add an entry.
                    if (address.length in 25..90) fallbacks += address
                }
                // r fields may repeat; each is kept in order with no length check.
                3 -> routing += toHex(bytesOf(value))
                else -> {
                    // Unknown field: an optional field (odd type) is harmless to skip,
                    // but an even (required) one is a hard error.
                    if (type % 2 == 0) {
                        throw InvalidInvoice("Unsupported required field type $type")
                    } else {
                        // Repeated unknown odd types are recorded once per occurrence, in field
                        // order.
                        unknownOptional += type
                    }
                }
            }
            // Moves to the next 3-word header right after this field's value; fields are read
            // strictly in order.
            i = end
        }

        // The p field is the only tagged field that must be present.
        if (paymentHash == null) throw InvalidInvoice("Invoice has no payment hash (p field)")
        // An even (required) feature bit this parser doesn't list kills the whole invoice.
        val unknownRequired = requiredFeatures.filterNot { it in KNOWN_REQUIRED_FEATURE_BITS }
        if (unknownRequired.isNotEmpty()) {
            // Only the lowest unknown even bit is named, because requiredFeatures keeps ascending
            // order.
            throw InvalidInvoice("Invoice requires a feature this wallet may not support (feature bit ${unknownRequired.first()})")
        }
        // The description and description-hash fields are mutually exclusive (BOLT-11):
        // an invoice carrying both would display one while committing to the hash of another.
        if (description != null && descriptionHash != null) throw InvalidInvoice("Invoice has both a description (d) and a description hash (h)")

        // Defaults are substituted only for absent x and c fields; explicit zero has already been
        // rejected.
        return Invoice(
            raw = s,
            currency = currency,
            amountMsats = amountMsats,
            timestamp = timestamp,
            paymentHash = paymentHash,
            paymentSecret = paymentSecret,
            description = description,
            descriptionHash = descriptionHash,
            payeePubkey = payeePubkey,
            expirySeconds = expiry ?: DEFAULT_EXPIRY_SECONDS,
            minFinalCltvExpiry = minFinal ?: DEFAULT_MIN_FINAL_CLTV,
            fallbackAddresses = fallbacks,
            routingHints = routing,
            featureBits = featureBits,
            requiredFeatures = requiredFeatures,
            signature = signature,
            unknownOptionalTypes = unknownOptional,
        )
    }

    /** Extracts the set feature-bit indices from the 5-bit words of a 9 field: the index is
     *  `(words.size - 1 - wordIndex) * 5 + bit`, with bit 0 the least significant bit of the last word.
     *  E.g. `1` → {0}; `16 8 0` → {8, 14}; `0` → {}. */
    private fun featureBitIndices(words: ByteArray): Set<Int> {
        // Bit 0 is the lowest bit of the last 5-bit word. Words are walked from the last one, so
        // insertion order is ascending bit index, e.g. {8, 14} for the words 16 8 0.
        val set = LinkedHashSet<Int>()
        for (wordIndex in words.indices.reversed()) {
            val value = words[wordIndex].toInt() and 0x1F
            for (bit in 0 until 5) if ((value shr bit) and 1 == 1) set += (words.size - 1 - wordIndex) * 5 + bit
        }
        return set
    }

    private fun requireSingle(existing: Any?, name: String) {
        if (existing != null) throw InvalidInvoice("Duplicate '$name' field")
    }

    private fun currencyOf(hrp: String): String {
        val afterLn = hrp.removePrefix("ln")
        // Take only the currency prefix (up to the first digit) — an optional numeric amount
        // follows it.
        val prefix = afterLn.indexOfFirst { it.isDigit() }.let {
            // For "lnbc2500u" the prefix is "bc"; for an amountless "lnbcrt..." hrp with no digit,
            // the whole remainder is the currency.
            if (it < 0) afterLn else afterLn.substring(0, it)
        }
        if (prefix.isEmpty()) throw InvalidInvoice("Invoice has no currency")
        if (prefix !in KNOWN_CURRENCIES) {
            throw InvalidInvoice("Unknown network '$prefix' (expected one of ${KNOWN_CURRENCIES.sorted().joinToString(", ")})")
        }
        return prefix
    }

    private fun amountOf(hrp: String): Long? {
        val afterLn = hrp.removePrefix("ln")
        val firstDigit = afterLn.indexOfFirst { it.isDigit() }
        if (firstDigit < 0) return null // amountless invoice
        var amount = afterLn.substring(firstDigit)
        val last = amount.last()
        // "2500u" becomes "2500" with multiplier 'u'; a second trailing letter would remain and
        // fail the digit check below.
        if (!last.isDigit()) amount = amount.dropLast(1) // trailing multiplier letter
        // Anything other than plain digits is reported as malformed.
        if (amount.isEmpty() || !amount.all { it.isDigit() }) throw InvalidInvoice("Malformed amount in invoice")
        // More than 19 digits, or a value above Long.MAX_VALUE, yields null.
        val n = amount.toLongOrNull() ?: throw InvalidInvoice("Amount out of range")
        val msats: Long
        // A plain amount is whole bitcoin: "lnbc1" gives 1 × 10^11 msat.
        if (last.isDigit()) {
            // Plain whole-bitcoin amount ("lnbc1…"), so the overflow guard applies.
            msats = timesExact(n, MSAT_PER_BTC)
        } else if (last == 'p') {
            // pico-bitcoin = 0.1 msat; not an integer number of msats unless the digit
            // value is a multiple of 10. Require it rather than silently floor-dividing.
            if (n % 10 != 0L) throw InvalidInvoice("Sub-millisatoshi amount in invoice")
            // For example, "10p" gives 1 msat and "2500p" gives 250 msat; "25p" has already been
            // rejected.
            msats = n / 10L // n × 0.1 msat = n/10 msat exactly
        } else {
            val mult = MULTIPLIER_MSATS[last] ?: throw InvalidInvoice("Unknown amount multiplier '$last'")
            // For example, "2500u" gives 2500 × 10^5 = 250,000,000 msat.
            msats = timesExact(n, mult)
        }
        // A zero amount such as "lnbc0u" is rejected rather than treated as amountless.
        if (msats <= 0) throw InvalidInvoice("Invoice amount must be greater than zero")
        // This caps amounts that pass timesExact but exceed the total supply, e.g. "lnbc22000000"
        // gives 2.2 × 10^18.
        if (msats > MAX_MSATS) throw InvalidInvoice("Invoice amount exceeds the Bitcoin supply")
        return msats
    }

    /** Exact non-wrapping product; throws [InvalidInvoice] on overflow. */
    private fun timesExact(n: Long, mult: Long): Long = try {
        // multiplyExact throws ArithmeticException instead of wrapping, e.g. 10^9 × 10^11
        // overflows.
        Math.multiplyExact(n, mult)
    } catch (_: ArithmeticException) {
        throw InvalidInvoice("Invoice amount overflows")
    }

    /** 5-bit words → bytes. [requireZeroPadding] (default, matching BOLT 11) rejects set
     *  leftover bits in a partial tail group; the 104-word signature is 520 bits = 65 bytes
     *  with no partial tail group, so it converts without the padding check. */
    private fun bytesOf(words: ByteArray, requireZeroPadding: Boolean = true): ByteArray {
        // 52 words are 260 bits, so 260 % 8 = 4 leftover bits, which must all be zero in the last
        // word.
        val leftoverBits = words.size * 5 % 8
        if (requireZeroPadding && leftoverBits > 0) {
            val last = words[words.size - 1].toInt() and 0x1F
            // Masks the low leftover bits of the last word; with 4 leftover bits the mask is
            // 0b01111, so a last word of 0b10000 passes and 0b10001 is rejected.
            if ((last and ((1 shl leftoverBits) - 1)) != 0) throw InvalidInvoice("Non-zero padding in invoice field")
        }
        return Bech32.convertBits(words, 5, 8, false)
    }

    /** Converts a field of 5-bit words to bytes and requires exactly [expected] bytes. */
    private fun exactBytes(words: ByteArray, expected: Int, what: String): ByteArray {
        val b = bytesOf(words)
        if (b.size != expected) throw InvalidInvoice("Invalid $what length: ${b.size} bytes (expected $expected)")
        return b
    }

    /** Big-endian integer from 5-bit words — max 8 words (40 bits). */
    private fun intOf(words: ByteArray, what: String): Long {
        if (words.isEmpty()) throw InvalidInvoice("Empty $what")
        if (words.size > 8) throw InvalidInvoice("$what out of range")
        var v = 0L
        for (w in words) v = (v shl 5) or (w.toLong() and 0x1F)
        if (v < 0) throw InvalidInvoice("$what out of range")
        return v
    }

    private fun toHex(b: ByteArray) = Hex.encode(b)

}
