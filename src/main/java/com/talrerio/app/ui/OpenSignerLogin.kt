/*
 * Function object that navigates to the loginSigner route when it is invoked.
 */
package com.talrerio.app.ui

internal object OpenSignerLogin : () -> Unit by { Nav.go("loginSigner") }
