/*
 * Singleton no-argument callback that navigates back by calling Nav.back().
 */
package com.talrerio.app.ui

internal object ChannelBackAction : () -> Unit {

    override fun invoke() {
        Nav.back()
    }
}
