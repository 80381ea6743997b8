/*
 * Callback that runs Nav.back and returns that call's result.
 */
package com.talrerio.app.ui

internal object NavBackAction : () -> Unit {
    override fun invoke() = Nav.back()
}
