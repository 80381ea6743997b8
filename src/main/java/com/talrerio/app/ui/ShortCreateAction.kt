package com.talrerio.app.ui

/**
 * Opens the studio's short screen, the same destination as ShortStudioAction.
 */
internal object ShortCreateAction : Function0<Unit> {
    override fun invoke(): Unit {
        Nav.go("studio", "short")
    }

}
