/*
 * Click handler that copies the held key through Acts.copyText and confirms it with a toast.
 */
package com.talrerio.app.ui

internal class ChanKeyCopyKey(private val key: String) : () -> Unit {
    override fun invoke() = Acts.copyText(key, "Key copied")
}
