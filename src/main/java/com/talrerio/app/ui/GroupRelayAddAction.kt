package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class GroupRelayAddAction(private val gadd: MutableState<String>, private val glist: MutableState<List<String>>) : () -> Unit {
        override fun invoke() {
            var u = gadd.value.trim()
            if (u.isEmpty()) return
            if (!u.startsWith("wss://")) u = "wss://$u"
            if (u !in glist.value) glist.value = glist.value + u
            // The input is cleared even when the address was a duplicate and nothing was added.
            gadd.value = ""
        }
    }
