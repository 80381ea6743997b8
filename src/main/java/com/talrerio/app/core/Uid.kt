package com.talrerio.app.core

/** 10 hex chars from random bytes. */
fun uid(): String = Hex.encode(random32()).take(10)
