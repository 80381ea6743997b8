package com.talrerio.app.ui

import com.talrerio.app.core.Repo

// Fetches contacts, ignoring any failure.
internal suspend fun refreshContacts() {
    // Every Exception is swallowed, so callers cannot tell whether contacts were updated.
    try { Repo.fetchContacts() } catch (_: Exception) {}
}
