/*
 * A reusable callback that opens the queue sheet through navigation.
 */
package com.talrerio.app.ui

internal object MusicOpenQueue : () -> Unit {
    override fun invoke() {
        Nav.openSheet(Sheet("queue"))
    }
}
