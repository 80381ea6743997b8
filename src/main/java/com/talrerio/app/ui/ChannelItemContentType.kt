/*
 * Turns a per-item content-type function into an index-based one via items[i]; an out-of-range
 * index throws.
 */
package com.talrerio.app.ui

class ChannelItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
