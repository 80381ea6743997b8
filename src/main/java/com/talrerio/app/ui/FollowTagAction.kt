/*
 * Works as a no-argument callback that reads the shared add text, updates S.followTags and then
 * clears the field.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

// Follows the typed tag, lowercased and without a leading '#'.
internal class FollowTagAction(
    private val add: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val raw = add.value.trim().lowercase().removePrefix("#")
        if (raw.isEmpty()) return
        // A duplicate tag skips the save but still clears the field and shows the toast.
        if (raw !in S.followTags) {
            S.followTags.add(raw)
            S.save()
        }
        add.value = ""
        Nav.toast("Following #$raw")
    }
}
