/*
 * Saves a group's edited name, about text and picture in the background. It marks busy, writes the
 * trimmed values through Repo on the IO dispatcher, then clears busy on the main thread. On
 * success the sheet closes, and on failure it stays open with the error shown.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Group
import com.talrerio.app.core.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GroupSaveClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val group: Group,
    private val name: androidx.compose.runtime.MutableState<String>,
    private val about: androidx.compose.runtime.MutableState<String>,
    private val pic: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        busy.value = true
        scope.launch(Dispatchers.IO) {
            try {
                // The three values are read when the coroutine runs, not at click time.
                Repo.updateGroupMeta(group, name.value.trim(), about.value.trim(), pic.value.trim())
                withContext(Dispatchers.Main) {
                    busy.value = false
                    Nav.closeSheet()
                    Nav.toast("Group saved")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    busy.value = false
                    Nav.toast("Save failed: ${e.message}")
                }
            }
        }
    }
}
