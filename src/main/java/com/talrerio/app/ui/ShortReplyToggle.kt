/*
 * Toggles replying on one short: the state gets this short's id, or null if it already held it, so
 * it holds at most one id.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

import com.talrerio.app.core.ShortV

internal class ShortReplyToggle(
    private val sh: ShortV,
    private val replying: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        replying.value = if (replying.value == sh.id) null else sh.id
    }

}
