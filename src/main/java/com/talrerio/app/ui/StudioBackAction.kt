/*
 * A singleton no-argument callback that navigates back through Nav.
 */
package com.talrerio.app.ui

object StudioBackAction : () -> Unit {
    override fun invoke() {
        Nav.back()
    }
}
