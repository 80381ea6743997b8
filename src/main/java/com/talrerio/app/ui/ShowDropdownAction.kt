/*
 * Callback that sets Nav.ddOpen to true each time it runs.
 */
package com.talrerio.app.ui

internal object ShowDropdownAction : () -> Unit {
    override fun invoke() { Nav.ddOpen = true }
}
