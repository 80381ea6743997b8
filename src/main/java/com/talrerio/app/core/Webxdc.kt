package com.talrerio.app.core

import android.content.Context
import java.io.File

/** WebXdc mini apps: the installed catalog, local mounts, update logs, and feeding apps to channels. */
object Webxdc {
    private lateinit var dir: File

    /** The app's folder for installed apps. */
    fun init(ctx: Context) { dir = File(ctx.filesDir, "xdc").apply { mkdirs() } }
    suspend fun catalog(): List<MiniApp> = TODO()
    suspend fun install(name: String, bytes: ByteArray): MiniApp = TODO()
    suspend fun mount(app: MiniApp): String = TODO()
    fun closeMount(url: String) { TODO() }
    fun iconFile(app: MiniApp): File? = TODO()
    fun pushUpdate(appId: String, data: String) { TODO() }
    suspend fun feedAppToChannel(app: MiniApp, group: Group, channel: String): Pair<NostrEvent, PublishRes> = TODO()

    private val MIME = mapOf("html" to "text/html", "htm" to "text/html", "js" to "text/javascript", "css" to "text/css",
        "json" to "application/json", "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
        "svg" to "image/svg+xml", "webp" to "image/webp", "mp3" to "audio/mpeg", "mp4" to "video/mp4", "webm" to "video/webm",
        "ogg" to "audio/ogg", "wav" to "audio/wav", "txt" to "text/plain", "xdc" to "application/zip", "wasm" to "application/wasm")

    fun mimeFor(path: String): String = MIME[path.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
}
