/*
 * Writes the backup payload as UTF-8 to the chosen Uri, reads the file back and compares the
 * bytes. It reports the outcome on the main thread through SaveBackupResultUpdate. runCatching
 * turns any throw, including a null stream or a mismatch, into a failed Result.
 */
package com.talrerio.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveBackupWriter(
    private val context: Context,
    private val uri: Uri,
    private val payload: String,
    private val saving: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val result = runCatching {
            val out = context.contentResolver.openOutputStream(uri)
                ?: throw IOException("Could not open the file")
            // use closes the output stream before the read-back starts.
            out.use {
                it.write(payload.toByteArray(Charsets.UTF_8))
                it.flush()
            }
            // Read the written file back to verify it holds the exact backup.
            val written = context.contentResolver.openInputStream(uri)
                ?: throw IOException("Could not read the file back")
            val readBack = written.use { it.readBytes() }
            // contentEquals compares the arrays byte by byte, so a file that is longer or shorter
            // than the payload also fails.
            if (!readBack.contentEquals(payload.toByteArray(Charsets.UTF_8))) {
                throw IOException("The file does not match the backup")
            }
        }
        withContext(Dispatchers.Main) { SaveBackupResultUpdate(result, saving)() }
    }
}
