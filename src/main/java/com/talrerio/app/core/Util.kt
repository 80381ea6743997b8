package com.talrerio.app.core

import java.security.SecureRandom

/** Shared CSPRNG: random keys, nonces and the NIP-59 timestamp fuzz. */
val SECURE_RANDOM = SecureRandom()

/** Current unix time in seconds. */
fun nowSec(): Long = System.currentTimeMillis() / 1000

/** 32 fresh random bytes. */
fun random32(): ByteArray = ByteArray(32).also { SECURE_RANDOM.nextBytes(it) }
