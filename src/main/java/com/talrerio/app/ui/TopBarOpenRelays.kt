/*
 * No-argument callback opening the "relays" sheet through Nav, like BackBarOpenRelays.
 */
package com.talrerio.app.ui

internal object TopBarOpenRelays : () -> Unit {
    override fun invoke() {
        Nav.openSheet(Sheet("relays"))
    }
}
