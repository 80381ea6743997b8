/*
 * Returns a wrapper that locks around each call to the given map.
 */
package com.talrerio.app.core

import java.util.Collections

internal object Collections2 {

    fun <K, V> synchronizedMap(m: MutableMap<K, V>): MutableMap<K, V> {
        // Lock the result while iterating it, and stop using m directly.
        return Collections.synchronizedMap(m)
    }
}
