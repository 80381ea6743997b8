/*
 * Replaces both the edited main relay list and the edited group relay list with RelayPool's
 * defaults. It only changes this state, and RelaysSaveAction is what hands the lists to RelayPool.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.RelayPool

internal class RelaysResetAction(private val list: MutableState<List<String>>, private val glist: MutableState<List<String>>) : () -> Unit {
        override fun invoke() {
            list.value = RelayPool.DEFAULT_RELAYS
            glist.value = RelayPool.GROUP_RELAYS_DEFAULT
        }
    }
