/*
 * Maps a list index to its item's content type; an index outside items throws.
 */
package com.talrerio.app.ui

class ShortPageContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])

}
