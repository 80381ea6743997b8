/*
 * Removes one relay from the main list only while more than one remains, so this action cannot
 * empty it.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class RelayRemoveAction(private val u: String, private val list: MutableState<List<String>>) : () -> Unit {
        override fun invoke() {
            if (list.value.size > 1) {
                list.value = list.value - u
            }
        }
    }
