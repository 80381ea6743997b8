/*
 * Signs in from the typed input, then fetches contacts as a best effort. On the main thread it
 * clears busy and resets navigation to the starting pane. A failed login shows a toast.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Repo
import com.talrerio.app.core.Signer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginNsecSubmit(
    input: String,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        // A bunker:// URI logs in through the remote signer; anything else is a local key.
        if (input.startsWith("bunker://")) Signer.loginBunkerUri(input)
        else Signer.loginLocalInput(input)
        // Fetch errors are swallowed, so a successful login still completes.
        try { Repo.fetchContacts() } catch (_: Exception) {}
        withContext(Dispatchers.Main) {
            busy.value = false
            Me.refresh()
            Nav.reset(S.startingPane)
            S.setSection(S.startingPane)
            S.save()
            Nav.toast("Signed in")
        }
    } catch (e: Exception) {
        // Busy is cleared on failure as well as on success.
        withContext(Dispatchers.Main) { busy.value = false; Nav.toast("Key rejected: ${e.message}") }
    }
}
