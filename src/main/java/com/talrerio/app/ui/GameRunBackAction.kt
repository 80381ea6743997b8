package com.talrerio.app.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal object GameRunBackAction : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Leaves the current screen.
     */
    override fun invoke() {
        Nav.back()
    }
}
