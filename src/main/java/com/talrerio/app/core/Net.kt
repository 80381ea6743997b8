/*
 * Wraps one shared OkHttpClient for text and JSON HTTP calls that run on the IO dispatcher. init
 * must run before any call, because client is lateinit and the no-redirect copy is built from it
 * on first use. Each call checks the URL with validateUrl, builds an OkHttp request, executes it
 * as a blocking call and reads the whole body before the response closes. The typed helpers turn
 * unsuccessful codes into RuntimeException and empty bodies into empty JSON objects.
 */
package com.talrerio.app.core

import android.content.Context
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Net {
    lateinit var client: OkHttpClient
        private set

    /**
     * Built with newBuilder, so it shares the cache and timeouts of client. It is created on first
     * access, and that access throws if init has not yet set client.
     */
    private val noRedirectClient: OkHttpClient by lazy {
        client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    fun init(ctx: Context) {
        // The 40 MiB response cache lives under the app cache directory, and the 40L keeps the
        // product in Long.
        val cache = Cache(File(ctx.cacheDir, "http"), 40L * 1024 * 1024)
        client = OkHttpClient.Builder()
            .cache(cache)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    internal fun pick(allowRedirects: Boolean): OkHttpClient =
        if (allowRedirects) client else noRedirectClient

    internal fun validateUrl(raw: String) {
        // Any parse failure becomes the same IllegalArgumentException, and the original cause is
        // not kept.
        val uri = try { URI(raw) } catch (e: Exception) { throw IllegalArgumentException("Invalid URL") }
        require(uri.userInfo.isNullOrEmpty()) { "URL must not embed credentials" }
        require(uri.scheme == "http" || uri.scheme == "https") { "URL must be http or https" }
        val host = uri.host ?: throw IllegalArgumentException("URL has no host")
        val isLoopback = host == "127.0.0.1" || host.equals("localhost", true) ||
            host == "::1" || host == "[::1]" || host == "0:0:0:0:0:0:0:1"
        // Plain http is only accepted for loopback hosts.
        require(uri.scheme == "https" || isLoopback) { "Remote URLs must use https" }
    }

    suspend fun request(
        url: String,
        method: String = "GET",
        jsonBody: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
        allowRedirects: Boolean = true,
    ): HttpResult = withContext(Dispatchers.IO) {
        validateUrl(url)
        val reqBuilder = Request.Builder().url(url)
        val body = jsonBody?.toString()?.toRequestBody("application/json".toMediaType())
        // POST and PUT without jsonBody send a zero-length body with no content type. A jsonBody
        // given with GET or HEAD is ignored.
        when (method) {
            "GET" -> reqBuilder.get()
            "HEAD" -> reqBuilder.head()
            "POST" -> reqBuilder.post(body ?: ByteArray(0).toRequestBody(null))
            "PUT" -> reqBuilder.put(body ?: ByteArray(0).toRequestBody(null))
            else -> throw IllegalArgumentException("Unsupported HTTP method: $method")
        }
        // header replaces any earlier value for the same name.
        for ((k, v) in headers) reqBuilder.header(k, v)
        // execute blocks, hence the IO dispatcher. use closes the response after the body is read,
        // and a null body becomes "".
        pick(allowRedirects).newCall(reqBuilder.build()).execute().use { resp ->
            HttpResult(resp.code, resp.headers.toMultimap(), resp.body?.string().orEmpty())
        }
    }

    suspend fun getText(
        url: String,
        headers: Map<String, String> = emptyMap(),
        allowRedirects: Boolean = true,
    ): String {
        val r = request(url, "GET", headers = headers, allowRedirects = allowRedirects)
        // On failure the body is dropped, and the message holds only the status code.
        if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}")
        return r.body
    }

    /**
     * Throws JSONException if the body is not a JSON object.
     */
    suspend fun getJson(
        url: String,
        headers: Map<String, String> = emptyMap(),
        allowRedirects: Boolean = true,
    ): JSONObject = JSONObject(getText(url, headers, allowRedirects))

    suspend fun postJson(
        url: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        val r = request(url, "POST", body, headers)
        if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}")
        // An empty body becomes {}. Other non-object text throws, unlike in putJson.
        return JSONObject(r.body.ifEmpty { "{}" })
    }

    /**
     * Returns the raw status code without a success check, so a 404 returns normally.
     */
    suspend fun head(url: String, headers: Map<String, String> = emptyMap()): Int =
        request(url, "HEAD", headers = headers).code

    suspend fun putJson(
        url: String,
        body: JSONObject,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        val r = request(url, "PUT", body, headers)
        if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}")
        // Any parse failure yields an empty object instead of an error.
        return try { JSONObject(r.body.ifEmpty { "{}" }) } catch (_: Exception) { JSONObject() }
    }

    suspend fun putBytes(
        url: String,
        bytes: ByteArray,
        contentType: String,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject = withContext(Dispatchers.IO) {
        validateUrl(url)
        val b = Request.Builder().url(url).put(bytes.toRequestBody(contentType.toMediaType()))
        for ((k, v) in headers) b.header(k, v)
        // Uses client directly, so redirects are always followed here.
        client.newCall(b.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code}")
            // An empty success body, such as a 204's, yields an empty object.
            JSONObject((resp.body?.string() ?: "").ifEmpty { "{}" })
        }
    }
}
