package com.talrerio.app.ui

import com.talrerio.app.core.MiniApp
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class GameRunOpenSheetAction(private val app: MiniApp) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Opens the feed sheet for this app, passing its id.
        Nav.openSheet(Sheet("feedApp", mapOf("appId" to app.id)))
    }
}
