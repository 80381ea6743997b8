/*
 * Function object that maps a NostrEvent to its id string.
 */
package com.talrerio.app.ui

import com.talrerio.app.core.NostrEvent

internal object NoteIdSelector : (NostrEvent) -> String {
    override fun invoke(it: NostrEvent) = it.id
}
