/*
 * Callback that opens the feedApp sheet and passes this app's id as appId.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.MiniApp

internal class GameRunOpenSheetAction(private val app: MiniApp) : () -> Unit {
    override fun invoke() {
        Nav.openSheet(Sheet("feedApp", mapOf("appId" to app.id)))
    }
}
