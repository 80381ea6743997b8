/*
 * Key function that returns null for every item it gets.
 */
package com.talrerio.app.ui

object AppCardItemsKeyDefault : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
