/*
 * Maps a list index to the key of the item there; an index outside items throws.
 */
package com.talrerio.app.ui

class ShortPageKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])

}
