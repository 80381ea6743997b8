/*
 * Navigates to the "gamerun" route, passing the mini app along.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.MiniApp

fun openMiniApp(app: MiniApp) {
    Nav.go("gamerun", app)
}
