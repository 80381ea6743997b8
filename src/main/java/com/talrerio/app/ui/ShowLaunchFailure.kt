/*
 * Tells the user that a launch failed with a toast that includes the exception message.
 */
package com.talrerio.app.ui

fun showLaunchFailure(e: Exception) {
    Nav.toast("Launch failed: ${e.message}")
}
