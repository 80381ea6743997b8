/*
 * String callback that forwards the given URI straight to Platform.openUri.
 */
package com.talrerio.app.ui

import com.talrerio.app.Platform

internal object OpenUriAction : (String) -> Unit {
    override fun invoke(it: String) = Platform.openUri(it)
}
