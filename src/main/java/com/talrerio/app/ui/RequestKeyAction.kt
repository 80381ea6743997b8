/*
 * Posts a key-request message to a group channel from a background coroutine. The shared busy flag
 * is set on the calling thread before launch, and it is reset on the main dispatcher whether the
 * send succeeds or throws.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Group
import com.talrerio.app.core.Repo
import com.talrerio.app.core.displayName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Ask the group for the channel key: posts a request message so a member
// holding the key can share it from the Key panel.
internal class RequestKeyAction(
    private val group: Group?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val channel: String,
) : () -> Unit {
    override fun invoke() {
        // A null group returns before busy is set, so the flag never sticks.
        val g = group ?: run { Nav.toast("No group selected"); return }
        busy.value = true
        scope.launch(Dispatchers.IO) {
            try {
                val me = displayName(Me.profile).ifEmpty { "Someone" }
                Repo.sendGroupMessage(g, channel, "🔑 $me requests the channel key — please share it from the Key panel.", false)
                withContext(Dispatchers.Main) {
                    busy.value = false
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    busy.value = false
                    Nav.toast("Request failed: ${e.message}")
                }
            }
        }
    }
}
