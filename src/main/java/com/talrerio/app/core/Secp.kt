package com.talrerio.app.core

import fr.acinq.secp256k1.Secp256k1

/** secp256k1 through libsecp256k1 (acinq JNI). Invalid keys throw. */
object Secp {
    /** 32-byte x-only public key of [sk]. */
    fun pubkey(sk: ByteArray): ByteArray {
        require(sk.size == 32) { "Secret key must be 32 bytes" }
        return Secp256k1.pubKeyCompress(Secp256k1.pubkeyCreate(sk)).copyOfRange(1, 33)
    }

    /** BIP-340 schnorr signature with fresh auxiliary randomness. */
    fun sign(msg32: ByteArray, sk: ByteArray): ByteArray {
        require(msg32.size == 32 && sk.size == 32) { "Bad sign input" }
        return Secp256k1.signSchnorr(msg32, sk, random32())
    }

    /** BIP-340 verify; false on any malformed input. */
    fun verify(sig: ByteArray, msg32: ByteArray, pub32: ByteArray): Boolean = try {
        sig.size == 64 && msg32.size == 32 && pub32.size == 32 && Secp256k1.verifySchnorr(sig, msg32, pub32)
    } catch (_: Exception) { false }

    /** ECDH: x coordinate (unhashed) of sk·P, P the even-y point of the x-only [pubHex]. */
    fun sharedX(sk: ByteArray, pubHex: String): ByteArray {
        val pub = Hex.decode(pubHex)
        require(pub.size == 32 && sk.size == 32) { "Bad ECDH input" }
        return Secp256k1.pubKeyTweakMul(byteArrayOf(2) + pub, sk).copyOfRange(1, 33)
    }
}
