/*
 * Callback taking an Int choice; invoking it has no effect.
 */
package com.talrerio.app.ui

internal object AvatarChoiceCallback : (Int) -> Unit {
    override fun invoke(p1: Int) {
    }
}
