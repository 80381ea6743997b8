/*
 * Plain JUnit tests of the core codecs and parsers, with no Android runner: gift wrap, encrypted
 * backups, Lightning invoices, wallet-connect URIs, NIP-44 and NIP-04 encryption, Schnorr keys,
 * NIP-19, Monero amounts and addresses, digest auth and wallet error triage. Keys are small fixed
 * scalars from key(n), so published vectors can be checked exactly. Each test pairs a good input
 * with altered ones that must be rejected, either by returning null or a failure or by throwing.
 */
package com.talrerio.app.core

import java.io.IOException
import java.net.SocketTimeoutException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoTest {
    /**
     * A 32-byte big-endian scalar equal to n, which must fit in one byte.
     */
    private fun key(n: Int) = ByteArray(32).also { it[31] = n.toByte() }
    /**
     * The hex public key of key(n), 32 bytes as the BIP-340 vector below shows.
     */
    private fun pub(n: Int) = Hex.encode(Secp.pubkey(key(n)))

    /** Re-wraps a seal (as JSON text) to pub(2) under a fresh ephemeral key. */
    private fun rewrap(sealJson: String): NostrEvent {
        val eph = random32()
        val content = Nip44.encryptRandom(sealJson, Nip44.conversationKey(eph, pub(2)))
        return Ev.finalize(UnsignedEvent(1059, content, listOf(listOf("p", pub(2)))), eph)
    }

    @Test fun giftWrapRoundTripAndRejections() {
        // Quotes, a newline, a backslash and non-ASCII text check that JSON escaping survives the
        // round trip.
        val text = "hi \"you\"\n\\ a/b é ✉"
        val wrap = Nip59.wrap(14, text, listOf(listOf("p", pub(2))), key(1), pub(2))
        val rumor = Nip59.unwrap(wrap, key(2))!!
        assertEquals(text, rumor.content)
        assertEquals(pub(1), rumor.pubkey)
        assertEquals(listOf(listOf("p", pub(2))), rumor.tags)
        // The wrong recipient key yields null rather than an exception.
        assertNull(Nip59.unwrap(wrap, key(3)))
        // Opens only the outer layer, using the wrap's one-time pubkey, to get the seal's JSON
        // text.
        val seal = Nip44.decrypt(wrap.content, Nip44.conversationKey(key(2), wrap.pubkey))
        assertNotNull(Nip59.unwrap(rewrap(seal), key(2)))
        val o = JSONObject(seal)
        // Moving the seal's created_at by one second changes the event its id and signature cover,
        // so unwrap returns null.
        assertNull(Nip59.unwrap(rewrap(o.put("created_at", o.getLong("created_at") + 1).toString()), key(2)))
    }

    @Test fun backupRoundTripAndWrongPassword() {
        val backup = BackupCodec.encrypt(key(7), "correct horse")
        assertArrayEquals(key(7), BackupCodec.decrypt(backup, "correct horse"))
        // A wrong password throws IllegalArgumentException with this exact message.
        val e = assertThrows(IllegalArgumentException::class.java) { BackupCodec.decrypt(backup, "wrong horse") }
        assertEquals("Wrong password or corrupted backup", e.message)
    }

    @Test fun bolt11SpecExample() {
        // BOLT-11 example: "Please send $3 for a cup of coffee ... within one minute".
        val coffee = "lnbc2500u1pvjluezsp5zyg3zyg3zyg3zyg3zyg3zyg3zyg3zyg3zyg3zyg3zyg3zyg3zygspp5qqqsyqcyq5rqwzqfqqqsyqcyq5rqwzqfqqqsyqcyq5rqwzqfqypqdq5xysxxatsyp3k7enxv4jsxqzpu9qrsgquk0rl77nj30yxdy8j9vdx85fkpmdla2087ne0xh8nhedh8w27kyke0lp53ut353s06fv3qfegext0eh0ymjpf39tuven09sam30g4vgpfna3rh"
        val inv = Bolt11.parse(coffee)
        // The 2500u amount is 2500 micro-BTC, and 2500 × 100_000 msat is 250_000_000.
        assertEquals(250_000_000L, inv.amountMsats)
        assertEquals("0001020304050607080900010203040506070809000102030405060708090102", inv.paymentHash)
        assertEquals("1 cup coffee", inv.description)
        assertEquals(60L, inv.expirySeconds)
        assertEquals(1496314658L, inv.timestamp)
        // An all-uppercase invoice with a "lightning:" prefix parses to the same hash.
        assertEquals(inv.paymentHash, Bolt11.parse("lightning:" + coffee.uppercase()).paymentHash)
        // Mixed case, here an upper U in the prefix, is a failure.
        assertTrue(Bolt11.tryParse("lnbc2500U" + coffee.drop(9)).isFailure)
        // Cutting off the last checksum character is a failure.
        assertTrue(Bolt11.tryParse(coffee.dropLast(1)).isFailure)
        // Its 9 field's words 16 8 0 set bits 8 and 14; a low bit is a feature, not padding,
        // and an unknown even bit (36) rejects the invoice.
        assertEquals(setOf(8, 14), inv.requiredFeatures)
        val (hrp, words) = Bech32.decode(coffee)
        // Finds the feature field: word 5 is its type, 0 and 3 give a length of 0×32+3 = 3 words,
        // and 16 8 0 are its data.
        val at = (0..words.size - 6).first { words.copyOfRange(it, it + 6).contentEquals(byteArrayOf(5, 0, 3, 16, 8, 0)) }
        fun withFeatures(vararg f: Byte) =
            Bech32.encode(hrp, words.copyOfRange(0, at + 1) + byteArrayOf(0, f.size.toByte()) + f + words.copyOfRange(at + 6, words.size))
        assertEquals(setOf(0, 8, 14), Bolt11.parse(withFeatures(16, 8, 1)).requiredFeatures)
        // Eight words hold 40 bits; the first covers bits 39 to 35, so its value 2 sets bit 35+1 =
        // 36.
        assertTrue(Bolt11.tryParse(withFeatures(2, 0, 0, 0, 0, 0, 0, 0)).isFailure)
    }

    @Test fun nwcUri() {
        val w = "b8".repeat(32); val s = "C4".repeat(32)
        val c = Nwc.parseNwcUri("nostr+walletconnect://$w?relay=wss%3A%2F%2Frelay.example.com&secret=$s")
        // The relay is URL-decoded and the upper-case secret comes back in lower case.
        assertEquals(Nwc.Conn(w, "wss://relay.example.com", s.lowercase()), c)
        assertThrows(IllegalArgumentException::class.java) { Nwc.parseNwcUri("nostr+walletconnect://$w?relay=ws://relay.example.com&secret=$s") }
        // A secret with a non-hex character is refused.
        assertThrows(IllegalArgumentException::class.java) { Nwc.parseNwcUri("nostr+walletconnect://$w?relay=wss://relay.example.com&secret=${s.drop(1)}z") }
    }

    @Test fun nip44PublishedVector() {
        val ck = Nip44.conversationKey(key(1), pub(2))
        assertEquals("c41c775356fd92eadc63ff5a0dc1da211b268cbea22316767095b2871ea1412d", Hex.encode(ck))
        val payload = "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNaCXlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb"
        // With the same key as its third argument, encrypt gives exactly the published payload.
        assertEquals(payload, Nip44.encrypt("a", ck, key(1)))
        // The conversation key is the same from either side, so key(2) with pub(1) decrypts.
        assertEquals("a", Nip44.decrypt(payload, Nip44.conversationKey(key(2), pub(1))))
        // A changed tail fails the payload's authentication and throws.
        assertThrows(IllegalArgumentException::class.java) { Nip44.decrypt(payload.dropLast(2) + "Vb", ck) }
        // NIP-04 must round-trip non-ASCII text between the two keys.
        assertEquals("ok ✓", Nip04.decrypt(Nip04.encrypt("ok ✓", key(1), pub(2)), key(2), pub(1)))
    }

    @Test fun bip340VectorAndNip19() {
        // BIP-340 test vector 0.
        assertEquals("f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9", pub(3))
        val sig = Hex.decode("e907831f80848d1069a5371b402410364bdf1c5f8307b0084c55f1ce2dca821525f66a4a85ea8b71e482a74f382d2ce5ebeee8fdb2172f477df4900d310536c0")
        // The vector's message is 32 zero bytes.
        assertTrue(Secp.verify(sig, ByteArray(32), Secp.pubkey(key(3))))
        // The same signature fails for any other message, here key(1).
        assertFalse(Secp.verify(sig, key(1), Secp.pubkey(key(3))))
        // NIP-19 example.
        val hex = "7e7e9c42a91bfef19fa929e5fda1b72e0ebc1a4c1141673e2794234d86addf4e"
        assertEquals("npub10elfcs4fr0l0r8af98jlmgdh9c8tcxjvz9qkw038js35mp4dma8qzvjptg", Nip19.npubEncode(hex))
        assertEquals(Nip19.Decoded("npub", hex), Nip19.decode(Nip19.npubEncode(hex)))
        // Changing the last checksum character makes decode return null.
        assertNull(Nip19.decode(Nip19.npubEncode(hex).dropLast(1) + "q"))
    }

    @Test fun units() {
        // 1.5 XMR is 1_500_000_000_000 piconero, 10^12 per XMR.
        assertEquals(1_500_000_000_000L, Units.parseXmrToPiconero("1.5"))
        assertEquals(1L, Units.parseXmrToPiconero("0.000000000001"))
        // A comma, zero, a negative value, a 13th decimal and exponent notation all throw.
        for (bad in listOf("1,5", "0", "-1", "0.0000000000001", "1e3")) {
            assertThrows(IllegalArgumentException::class.java) { Units.parseXmrToPiconero(bad) }
        }
        assertEquals("1.5", Units.formatPiconero(1_500_000_000_000L))
        assertEquals("0.000000000001", Units.formatPiconero(1L))
        // A 95-character address starting with "4".
        val addr = "4" + "Ab3".repeat(32).take(94)
        assertTrue(Units.isValidMoneroAddressFormat(addr))
        assertFalse(Units.isValidMoneroAddressFormat(addr.dropLast(1)))
        // At 94 characters, or with "0", which is not in the Base58 alphabet, the format check
        // fails.
        assertFalse(Units.isValidMoneroAddressFormat(addr.dropLast(1) + "0"))
        // The amount is formatted without trailing zeros, and the space in the name becomes '+'.
        assertEquals("monero:$addr?tx_amount=1.5&recipient_name=Tip+jar", Units.moneroPaymentUri(addr, 1_500_000_000_000L, "Tip jar"))
    }

    @Test fun rpcDigest() {
        val digest = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""
        // The Digest challenge is found whether a Basic one comes before or after it.
        for (h in listOf("Basic realm=\"other\", $digest", "$digest, Basic realm=\"other\"")) {
            val c = RpcDigest.parseChallenge(h)!!
            assertEquals("testrealm@host.com", c.realm)
            assertEquals("dcd98b7102dd2f0e8b11d0f600bfb0c093", c.nonce)
            assertEquals("5ccc069c403ebaf9f0171e9517f40e41", c.opaque)
            // RFC 2617 section 3.5 example.
            val auth = RpcDigest.authorizationHeader("Mufasa", "Circle Of Life", "GET", "/dir/index.html", c, "0a4f113b", "00000001")
            assertTrue(auth, auth.contains("response=\"6629fae49393a05397450978507c4ef1\""))
        }
        // A header with only a Basic challenge gives null.
        assertNull(RpcDigest.parseChallenge("Basic realm=\"x\""))
    }

    @Test fun walletErrorTriage() {
        // Timeouts, I/O errors and unknown messages do not count as definite rejections, even when
        // an I/O message contains "invalid".
        assertFalse(WalletErrors.isDefiniteRejection(SocketTimeoutException("Read timed out")))
        assertFalse(WalletErrors.isDefiniteRejection(IOException("Connection refused: invalid")))
        assertFalse(WalletErrors.isDefiniteRejection(RuntimeException("something odd")))
        assertTrue(WalletErrors.isDefiniteRejection(RuntimeException("Invalid invoice")))
        assertTrue(WalletErrors.describe(RuntimeException("Invalid invoice"), "Pay").startsWith("Pay failed:"))
        // A definite rejection is described as "Pay failed:", an I/O error as an unknown outcome.
        assertTrue(WalletErrors.describe(IOException("reset"), "Pay").contains("outcome unknown"))
    }
}
