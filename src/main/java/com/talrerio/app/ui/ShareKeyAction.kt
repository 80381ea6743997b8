/*
 * Checks a pasted member key and then shares the group channel key with that member off the main
 * thread. The member and busy states are shared with the input field. Success clears member, and
 * busy is cleared on the main dispatcher after both success and failure.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Group
import com.talrerio.app.core.Nip19
import com.talrerio.app.core.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Share the channel key with one member, given as an npub or a 64-char hex
// public key.
internal class ShareKeyAction(
    private val scope: CoroutineScope,
    private val member: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val group: Group,
    private val channel: String,
) : () -> Unit {
    override fun invoke() {
        val s = member.value.trim()
        // A 64-digit hex string is lowercased. An npub1 string must decode with type "npub". Any
        // other input, or a failed decode, leaves hex empty and triggers the toast below.
        val hex = when {
            s.matches(Regex("^[0-9a-fA-F]{64}$")) -> s.lowercase()
            s.startsWith("npub1") -> Nip19.decode(s)?.takeIf { it.type == "npub" }?.dataHex ?: ""
            else -> ""
        }
        if (hex.isEmpty()) {
            Nav.toast("Paste a member npub or hex")
            return
        }
        busy.value = true
        scope.launch(Dispatchers.IO) {
            try {
                Repo.shareGroupKey(group, channel, hex)
                withContext(Dispatchers.Main) {
                    busy.value = false
                    member.value = ""
                    Nav.toast("Key shared")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    busy.value = false
                    Nav.toast("Share failed: ${e.message}")
                }
            }
        }
    }
}
