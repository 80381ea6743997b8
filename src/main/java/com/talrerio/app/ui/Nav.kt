package com.talrerio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** An open sheet: its name and an argument (null, a String or a Map). */
data class Sheet(val name: String, val arg: Any? = null)

/** The route stack, the current section, the open sheet, the dropdown flag and the toast. */
object Nav {
    val SECTIONS = listOf("shorts", "music", "apps", "chats", "profile")

    data class Entry(val route: String, val arg: Any? = null)

    var stack by mutableStateOf(listOf(Entry("shorts")))
        private set
    var section by mutableStateOf("shorts")
    var sheet by mutableStateOf<Sheet?>(null)
        private set
    var ddOpen by mutableStateOf(false)
    /** The toast text and a serial, so the same text twice shows again. */
    var toastText by mutableStateOf<Pair<String, Int>?>(null)
        private set

    val route: String get() = stack.last().route
    val arg: Any? get() = stack.last().arg

    fun go(route: String, arg: Any? = null) { ddOpen = false; stack = stack + Entry(route, arg) }

    fun back() {
        if (sheet != null) { sheet = null; return }
        if (stack.size > 1) stack = stack.dropLast(1)
    }

    fun reset(route: String) {
        sheet = null; ddOpen = false
        stack = listOf(Entry(route))
        if (route in SECTIONS) section = route
    }

    fun openSheet(s: Sheet) { ddOpen = false; sheet = s }

    fun closeSheet() { sheet = null }

    fun toast(text: String) { toastText = text to ((toastText?.second ?: 0) + 1) }

    fun clearToast(serial: Int) { if (toastText?.second == serial) toastText = null }
}
