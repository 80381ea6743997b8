package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

internal class RelayAddAction(private val add: MutableState<String>, private val list: MutableState<List<String>>) : () -> Unit {
        override fun invoke() {
            var u = add.value.trim()
            if (u.isEmpty()) return
            if (!u.startsWith("wss://")) u = "wss://$u"
            if (u !in list.value) list.value = list.value + u
            add.value = ""
        }
    }
