/*
 * Reacts to eid with a recent emoji's stored t and u values.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.Repo

internal class ReactSendRecentAction(val eid: String, val r: Repo.RecentEmoji): () -> Unit {
  override fun invoke() {
    Acts.doReactSend(eid, r.t, r.u)
  }
}
