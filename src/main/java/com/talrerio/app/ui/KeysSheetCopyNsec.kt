package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

/** Copy the revealed secret key, if there is one. */
internal class KeysSheetCopyNsec(
    private val nsecState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Null and empty both mean no key is revealed, and nothing is copied then.
        val nsec = nsecState.value.orEmpty()
        if (nsec.isNotEmpty()) {
            Acts.copyText(nsec, "nsec copied — keep it secret, expires from clipboard in 60s", true)
        }
    }
}
