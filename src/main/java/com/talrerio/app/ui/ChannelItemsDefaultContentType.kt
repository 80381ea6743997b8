/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.talrerio.app.ui

object ChannelItemsDefaultContentType : (Any?) -> Nothing? {

    override fun invoke(o: Any?): Nothing? = null
}
