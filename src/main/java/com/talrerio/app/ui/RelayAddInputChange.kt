/*
 * Copies each edit of the relay text field into the state that RelayAddAction reads.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class RelayAddInputChange(private val add: MutableState<String>) : (String) -> Unit {
        override fun invoke(it: String) {
            add.value = it
        }
    }
