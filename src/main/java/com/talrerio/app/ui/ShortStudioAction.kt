/*
 * Callback that navigates to the studio route with the short argument, the same as
 * ShortCreateAction.
 */
package com.talrerio.app.ui

internal object ShortStudioAction : () -> Unit {
    override fun invoke() {
        Nav.go("studio", "short")
    }

}
