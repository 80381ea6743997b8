/*
 * Callback with no arguments that calls Nav.back each time it runs.
 */
package com.talrerio.app.ui

internal object GameRunNestedBackAction : () -> Unit {
    override fun invoke() {
        Nav.back()
    }
}
