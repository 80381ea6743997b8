package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Signer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Connect a signer via a bunker URI, then reset busy/user/nav/settings and
// show a toast on the Main thread.
internal suspend fun signInWithBunker(
    bunker: MutableState<String>, busy: MutableState<Boolean>,
) {
    try {
        // The pasted URI is trimmed before connecting.
        Signer.loginBunkerUri(bunker.value.trim())
        // A failed contact fetch does not stop the login.
        try { Repo.fetchContacts() } catch (_: Exception) {}
        // UI state changes run on Main, and only after the signer connected.
        withContext(Dispatchers.Main) {
            busy.value = false
            Me.refresh()
            Nav.reset(S.startingPane)
            S.setSection(S.startingPane)
            S.save()
            Nav.toast("Signer connected — welcome back")
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // Busy is cleared on failure as well.
            busy.value = false
            Nav.toast("Bunker failed: ${e.message}")
        }
    }
}
