/*
 * Reusable no-argument callback that opens the "newGroup" sheet.
 */
package com.talrerio.app.ui

object OpenNewGroupSheet : () -> Unit {
    override fun invoke() {
        Nav.openSheet(Sheet("newGroup"))
    }
}
