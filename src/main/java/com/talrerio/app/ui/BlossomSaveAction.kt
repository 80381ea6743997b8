/*
 * Saves the Blossom server list typed into the text state. It keeps only trimmed lines that start
 * with "http". If none are left, it shows a toast and saves nothing.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Repo

internal class BlossomSaveAction(private val text: MutableState<String>) : () -> Unit {
    override fun invoke() {
        val list = getBlossomText(text).lines()
            .map { it.trim() }.filter { it.startsWith("http") }
        if (list.isEmpty()) { Nav.toast("Keep at least one server"); return }
        Repo.setBlossomServers(list)
        Nav.toast("Blossom servers saved")
        Nav.closeSheet()
    }
}
