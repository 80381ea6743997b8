/*
 * Copies each edit of the group relay text field into the shared state that the add action reads.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class GroupRelayInputChange(private val gadd: MutableState<String>) : (String) -> Unit {
        override fun invoke(it: String) {
            gadd.value = it
        }
    }
