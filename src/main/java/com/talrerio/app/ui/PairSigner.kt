package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.AppScope
import com.talrerio.app.core.Signer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Pairs a new signer via Signer.pairNewSigner, posting intermediate status
// updates and then the final "paired"/"error:..." state back onto the Main
// thread.
internal suspend fun pairSigner(
    p: Signer.Pairing, pairStatus: MutableState<String?>,
) {
    try {
        // Updates are launched, not awaited, so one can land after "paired"; the guard stops it
        // overwriting that. Any status other than "approved" shows as "waiting".
        Signer.pairNewSigner(p) { st ->
            AppScope.launch(Dispatchers.Main) { if (pairStatus.value != "paired") pairStatus.value = if (st == "approved") st else "waiting" }
        }
        withContext(Dispatchers.Main) { pairStatus.value = "paired" }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { if (pairStatus.value != "paired") pairStatus.value = "error:${e.message ?: "failed"}" }
    }
}
