/*
 * Builds tags, uploads any attached file, publishes the trimmed note, then closes the screen and
 * toasts the relay result; any exception leaves the screen open and toasts its message.
 */
package com.talrerio.app.ui

import androidx.compose.runtime.MutableState
import com.talrerio.app.Platform
import com.talrerio.app.core.Repo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun publish(
    replyTo: ReplyTo?,
    fileBytesState: MutableState<ByteArray?>,
    fileNameState: MutableState<String>,
    bodyState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        val tags = mutableListOf<List<String>>()
        if (replyTo != null) {
            // Reply tags name the target event, its author and its kind; the empty slot leaves the
            // relay hint blank.
            tags += listOf("e", replyTo.id, "", "reply")
            tags += listOf("p", replyTo.pubkey)
            tags += listOf("k", replyTo.kind.toString())
        }
        val bytes = fileBytesState.value
        if (bytes != null) {
            val mime = Platform.mimeFor(fileNameState.value)
            // An empty name falls back to "attach" for the upload only; the MIME type still comes
            // from the raw name.
            val name = fileNameState.value.ifEmpty { "attach" }
            val up = Repo.blossomUpload(bytes, name, mime)
            tags += listOf("imeta", "url ${up.url}", "m $mime", "x ${up.sha256}", "size ${up.size}")
        }
        val content = bodyState.value.trim()
        val (_, res) = Repo.publishNote(content, tags)
        withContext(Dispatchers.Main) {
            busyState.value = false
            Nav.back()
            Nav.toast(if (res.ok) "Posted on ${res.oks}/${res.total} relays" else "No relay accepted it")
        }
    } catch (e: Exception) {
        // Busy is cleared on failure too.
        withContext(Dispatchers.Main) {
            busyState.value = false
            Nav.toast("Post failed: ${e.message}")
        }
    }
}
