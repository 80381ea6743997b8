package com.talrerio.app.core

import android.content.Context
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** WebXdc mini apps: the installed catalog, local mounts, update logs, and feeding apps to channels. */
object Webxdc {
    private lateinit var dir: File

    /** The app's folder for installed apps. */
    fun init(ctx: Context) { dir = File(ctx.filesDir, "xdc").apply { mkdirs() } }

    /** Installed apps: one folder per app (named by the .xdc's sha256) holding the .xdc and its extracted icon. */
    suspend fun catalog(): List<MiniApp> = withContext(Dispatchers.IO) {
        (dir.listFiles { f -> f.isDirectory } ?: emptyArray()).mapNotNull { d ->
            d.listFiles { f -> f.name.endsWith(".xdc") }?.firstOrNull()?.let { appOf(d.name, it, unzip(it.readBytes())) }
        }.sortedBy { it.title.lowercase() }
    }

    /** Keeps a picked .xdc (it must hold an index.html) and lists it in the catalog. */
    suspend fun install(name: String, bytes: ByteArray): MiniApp = withContext(Dispatchers.IO) {
        val files = unzip(bytes)
        require("index.html" in files) { "Not a WebXdc app (no index.html)" }
        val d = File(dir, Hex.encode(Sha.sha256(bytes))).apply { mkdirs() }
        val f = File(d, File(name).name.ifEmpty { "app.xdc" }.let { if (it.endsWith(".xdc")) it else "$it.xdc" })
        f.writeBytes(bytes)
        files["icon.png"]?.let { File(d, "icon.png").writeBytes(it) }
        appOf(d.name, f, files)
    }

    private fun appOf(id: String, f: File, files: Map<String, ByteArray>): MiniApp {
        val m = files["manifest.toml"]?.toString(Charsets.UTF_8).orEmpty()
        fun str(k: String) = Regex("""(?m)^\s*$k\s*=\s*"([^"]*)"""").find(m)?.groupValues?.get(1).orEmpty()
        val tags = Regex("""(?m)^\s*tags\s*=\s*\[([^\]]*)]""").find(m)?.groupValues?.get(1)
            ?.let { Regex("\"([^\"]*)\"").findAll(it).map { t -> t.groupValues[1] }.toList() }.orEmpty()
        val icon = File(f.parentFile, "icon.png")
        return MiniApp(id, "installed", str("name").ifEmpty { f.name.removeSuffix(".xdc") }, str("description"), tags,
            file = f.absolutePath, fileName = f.name, size = f.length(), icon = if (icon.exists()) icon.absolutePath else "")
    }

    private fun unzip(bytes: ByteArray): Map<String, ByteArray> {
        val out = mutableMapOf<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { z ->
            while (true) { val e = z.nextEntry ?: break; if (!e.isDirectory) out[e.name.trimStart('/')] = z.readBytes() }
        }
        return out
    }

    /** The .xdc's bytes: the local file, the installed copy of a Blossom URL's blob, or the blob fetched from it. */
    private suspend fun bytesOf(app: MiniApp): ByteArray = withContext(Dispatchers.IO) {
        if (!app.file.startsWith("http")) return@withContext File(app.file).readBytes()
        val sha = app.file.substringAfterLast('/').substringBefore('.')
        catalog().firstOrNull { it.id == sha }?.let { return@withContext File(it.file).readBytes() }
        Net.validateUrl(app.file)
        Net.client.newCall(Request.Builder().url(app.file).build()).execute().use { r ->
            if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}")
            r.body!!.bytes()
        }
    }

    /** Unzips the app and serves it on loopback; a web app's own url is its mount. */
    suspend fun mount(app: MiniApp): String {
        if (app.file.isEmpty() && app.url.isNotEmpty()) return app.url
        return LocalServer.create(unzip(bytesOf(app))).baseUrl
    }

    fun closeMount(url: String) { LocalServer.close(url.substringAfter("/t/", "").trimEnd('/')) }

    fun iconFile(app: MiniApp): File? = app.icon.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf { it.exists() }

    /** Appends [data] to the app's update log, one JSON string per line. */
    fun pushUpdate(appId: String, data: String) {
        File(dir, "updates-" + Hex.encode(Sha.sha256(appId.toByteArray())).take(32) + ".log").appendText(JSONObject.quote(data) + "\n")
    }

    /** Uploads the .xdc to Blossom and posts it to the channel as a kind-9 message with an app card. */
    suspend fun feedAppToChannel(app: MiniApp, group: Group, channel: String): Pair<NostrEvent, PublishRes> {
        val up = Repo.blossomUpload(bytesOf(app), app.fileName, mimeFor(app.fileName))
        val tags = listOf(listOf("h", group.d), listOf("c", channel), listOf("appcard", app.title, app.url, up.url, app.desc))
        val ev = Signer.signEvent(9, app.title, tags)
        return ev to RelayPool.publish(ev, group.relays.ifEmpty { Repo.groupRelays() })
    }

    private val MIME = mapOf("html" to "text/html", "htm" to "text/html", "js" to "text/javascript", "css" to "text/css",
        "json" to "application/json", "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
        "svg" to "image/svg+xml", "webp" to "image/webp", "mp3" to "audio/mpeg", "mp4" to "video/mp4", "webm" to "video/webm",
        "ogg" to "audio/ogg", "wav" to "audio/wav", "txt" to "text/plain", "xdc" to "application/zip", "wasm" to "application/wasm")

    fun mimeFor(path: String): String = MIME[path.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
}
