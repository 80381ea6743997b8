/*
 * Click handler that sets busy on the calling thread, then launches EditProfileSave in the given
 * scope on the IO dispatcher. That save's success or failure handler clears busy later.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Save: publish the profile, refresh the cache, and close. */
class EditProfileSaveClick(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val about: MutableState<String>,
    private val pic: MutableState<String>,
    private val banner: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setEditProfileBusy(busy, true)
        scope.launch(Dispatchers.IO) {
            EditProfileSave(name, about, pic, banner, busy).invoke()
        }
    }
}
