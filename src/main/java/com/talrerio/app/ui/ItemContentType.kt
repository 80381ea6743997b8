/*
 * Turns a per-item content-type function into a lookup by index, where an out-of-range index
 * throws.
 */
package com.talrerio.app.ui

internal class ItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
