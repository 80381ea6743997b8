/*
 * Creates a local signing key, then publishes a profile and fetches contacts. An empty name is
 * published as "you". It then switches to the main thread to clear busy, refresh Me, reset
 * navigation to the starting pane and save it.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Repo
import com.talrerio.app.core.Signer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createAccountPublish(
    name: androidx.compose.runtime.MutableState<String>,
    about: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        // If key creation fails, the outer catch skips everything else and shows the error.
        Signer.createLocal()
        // Publishing the profile and fetching contacts are best effort; the account stands either way.
        try { Repo.publishProfile(mapOf("name" to (name.value.ifEmpty { "you" }), "about" to about.value)) } catch (_: Exception) {}
        try { Repo.fetchContacts() } catch (_: Exception) {}
        // Busy, Me, navigation and S are touched only on the main dispatcher.
        withContext(Dispatchers.Main) {
            busy.value = false
            Me.refresh()
            Nav.reset(S.startingPane)
            S.setSection(S.startingPane)
            S.save()
            Nav.toast("Account created — welcome to XM Arcade")
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { busy.value = false; Nav.toast("Create failed: ${e.message}") }
    }
}
