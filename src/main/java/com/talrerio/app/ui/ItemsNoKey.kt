/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.talrerio.app.ui

internal object ItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
