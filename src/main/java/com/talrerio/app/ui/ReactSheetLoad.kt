/*
 * Suspending loader that fetches the emoji packs for a key through Repo and publishes them to
 * state on the Main dispatcher.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.core.EmojiPack
import com.talrerio.app.core.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReactSheetLoad(
    private val pk: String,
    private val packs: MutableState<List<EmojiPack>>
) {
    suspend operator fun invoke() {
        // Any exception yields an empty list, so a failed fetch clears the packs instead of
        // throwing to the caller.
        val p: List<EmojiPack> = try { Repo.getEmojiPacks(pk) } catch (e: Exception) { emptyList() }
        withContext(Dispatchers.Main) { packs.value = p }
    }
}
