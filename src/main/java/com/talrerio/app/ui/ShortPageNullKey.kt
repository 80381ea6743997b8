/*
 * Key function that returns null for every item it is given.
 */
package com.talrerio.app.ui

object ShortPageNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

}
