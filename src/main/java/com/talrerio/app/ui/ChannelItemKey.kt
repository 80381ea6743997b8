/*
 * Turns a per-item key function into an index-based one via items[i]; an out-of-range index
 * throws.
 */
package com.talrerio.app.ui

class ChannelItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = key(items[i])
}
