/*
 * Turns a per-item key function into a lookup by index, where an out-of-range index throws.
 */
package com.talrerio.app.ui

internal class ItemKey(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
