/*
 * Singleton no-argument callback that sets the shared Nav.ddOpen flag to true.
 */
package com.talrerio.app.ui

internal object ChatsDdOpenAction : () -> Unit {

    override fun invoke() {
        Nav.ddOpen = true
    }
}
