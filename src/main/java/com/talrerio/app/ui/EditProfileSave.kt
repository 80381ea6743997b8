/*
 * Publishes the edited name, about, picture and banner as one map, then refetches the signer's own
 * profile. It then hands the result to EditProfileSaveSuccess or EditProfileSaveFailure on the
 * main dispatcher. EditProfileSaveClick sets busy before launching this on IO, and either handler
 * clears it.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Repo
import com.talrerio.app.core.Signer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EditProfileSave(private val name: MutableState<String>,
        private val about: MutableState<String>,
        private val pic: MutableState<String>,
        private val banner: MutableState<String>,
        private val busy: MutableState<Boolean>,) {
    suspend fun invoke() {
        try {
            val res = Repo.publishProfile(
                mapOf(
                    "name" to getEditProfileName(name).trim(),
                    "about" to getEditProfileAbout(about).trim(),
                    "picture" to getEditProfilePicture(pic),
                    "banner" to getEditProfileBanner(banner),
                )
            )
            // Refetch the own profile; a failure here is ignored.
            try {
                // A null pubkey falls back to an empty string, so the list always holds one entry.
                Repo.fetchProfiles(listOf(Signer.pubkey ?: ""))
            } catch (ignored: Exception) {}
            withContext(Dispatchers.Main) {
                EditProfileSaveSuccess(res, busy).invoke()
            }
        } catch (e: Exception) {
            // Errors from publishing or from the success handler land here; refetch errors never
            // do.
            withContext(Dispatchers.Main) {
                EditProfileSaveFailure(e, busy).invoke()
            }
        }
    }
}
