/*
 * Parameterless callback that tells Nav to go to the compose route.
 */
package com.talrerio.app.ui

internal object ComposeNavAction : () -> Unit {
    override fun invoke() { Nav.go("compose") }
}
