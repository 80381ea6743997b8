/*
 * Callback that builds a Sheet named editProfile and opens it through Nav.
 */
package com.talrerio.app.ui

internal object EditProfileAction : () -> Unit {
    override fun invoke() { Nav.openSheet(Sheet("editProfile")) }
}
