/*
 * Callback that navigates to the studio route with the short argument.
 */
package com.talrerio.app.ui

internal object ShortCreateAction : () -> Unit {
    override fun invoke() {
        Nav.go("studio", "short")
    }

}
