/*
 * Function object that pops one navigation step when it is invoked.
 */
package com.talrerio.app.ui

internal object LoginSignerBack : () -> Unit by { Nav.back() }
