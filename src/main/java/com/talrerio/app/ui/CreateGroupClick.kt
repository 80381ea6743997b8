/*
 * Creates a group from the name and about fields on an IO coroutine. It then hands the result or
 * the exception to onGroupCreated or onGroupCreateFailed on the main thread, together with the
 * busy state.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Creates the group from the trimmed name and about text. */
internal class CreateGroupClick(private val scope: CoroutineScope, private val name: MutableState<String>, private val busy: MutableState<Boolean>, private val about: MutableState<String>) : () -> Unit {
  override fun invoke() {
      // The name is trimmed first, so an input of "   " is rejected with a toast.
      if (name.value.trim().isEmpty()) { Nav.toast("Name it first"); return }
      busy.value = true
      scope.launch(Dispatchers.IO) {
        try {
          // Both fields are read when the coroutine runs, not at the click.
          val g = Repo.createGroup(name.value.trim(), about.value.trim())
          withContext(Dispatchers.Main) { onGroupCreated(g, busy) }
        } catch (e: Exception) { withContext(Dispatchers.Main) { onGroupCreateFailed(e, busy) } }
      }
    }
}
