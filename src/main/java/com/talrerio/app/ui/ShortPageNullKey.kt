package com.talrerio.app.ui

/**
 * Returns null for any item, so the lazy list falls back to position-based keys.
 */
object ShortPageNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null

}
