/*
 * Reusable no-argument callback that navigates back one step.
 */
package com.talrerio.app.ui

object NavBack : () -> Unit {
    override fun invoke() {
        Nav.back()
    }
}
