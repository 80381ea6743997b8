/*
 * A function that ignores its argument and always returns null.
 */
package com.talrerio.app.ui

internal object MusicItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
