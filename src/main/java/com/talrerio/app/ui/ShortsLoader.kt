/*
 * Loads the shorts feed for the current tab by building a tag filter and an author list and
 * fetching up to 50 shorts, then on the main thread stores them in the list state and ViewCache
 * and clears loading.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState

import com.talrerio.app.core.Repo
import com.talrerio.app.core.ShortV

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadShorts(
    tag: String,
    tab: MutableState<String>,
    list: MutableState<List<ShortV>>,
    loading: MutableState<Boolean>
) {
    // Merges followed users with Repo.follows, dropping duplicates.
    val inbox = (S.followUsers.toList() + Repo.follows).distinct()
    val followed = S.followUsers.toList()
    // Tags apply only on the tags tab, where All expands to every followed tag and a tag such as
    // News gives listOf(News).
    val tt = if (tab.value == "tags") {
        if (tag == "All") S.followTags.toList() else listOf(tag)
    } else emptyList<String>()
    // Both the for and following tabs use the merged inbox, capped at 100 authors.
    val fa = when (tab.value) {
        "for" -> inbox.take(100)
        "followed" -> followed.take(100)
        "following" -> inbox.take(100)
        else -> emptyList<String>()
    }
    // A failed fetch gives an empty list, which replaces the old items.
    val res = try {
        Repo.fetchShorts(tt, fa, 50)
    } catch (e: Exception) {
        emptyList()
    }
    // Loading is cleared after both a successful and a failed fetch.
    withContext(Dispatchers.Main) {
        list.value = res
        ViewCache.shorts = list.value
        loading.value = false
    }
}
