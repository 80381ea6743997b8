package com.talrerio.app.ui

/**
 * Opens the studio's short screen, the same destination as ShortCreateAction.
 */
internal object ShortStudioAction : Function0<Unit> {
    override fun invoke(): Unit {
        Nav.go("studio", "short")
    }

}
