/*
 * Finishes a successful install: clears busy, stores the app in the caller's result state, then
 * toasts.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.MiniApp

fun goInstalledApp(app: MiniApp, busy: androidx.compose.runtime.MutableState<Boolean>, resultApp: androidx.compose.runtime.MutableState<MiniApp?>) {
    busy.value = false
    resultApp.value = app
    Nav.toast("Game installed — tap Play")
}
