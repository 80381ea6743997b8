/*
 * Removes one address from the group relay list, but only while more than one remains, so this
 * action cannot empty the list.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class GroupRelayRemoveAction(private val u: String, private val glist: MutableState<List<String>>) : () -> Unit {
        override fun invoke() {
            if (glist.value.size > 1) {
                glist.value = glist.value - u
            }
        }
    }
