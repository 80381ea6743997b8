/*
 * Serves an in-memory map of files over HTTP on a loopback socket, one freshly chosen port and
 * random path token per mount. The create method binds the socket, records it in open and starts
 * an accept loop that hands each connection to serve on its own thread. Closing a mount, through
 * Mount.close or close(token), closes the socket, which makes accept throw and ends the loop.
 */
package com.talrerio.app.core

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread
import kotlin.io.use
import kotlin.text.Charsets

/**
 * Loopback HTTP server (binds 127.0.0.1) so a WebXdc app runs in its own http origin
 * (http://127.0.0.1:PORT/t/<token>/), with its own port per mount.
 */
object LocalServer {
    /**
     * Listening sockets keyed by mount token; both close paths remove the entry.
     */
    private val open: MutableMap<String, ServerSocket> = Collections.synchronizedMap(mutableMapOf())

    /**
     * close runs the callback from create, which closes the socket and drops the token.
     */
    data class Mount(val baseUrl: String, val token: String, private val onClose: () -> Unit) {
        fun close() = onClose()
    }

    /** Serve [files] on loopback under a token path. baseUrl ends with '/'. */
    fun create(files: Map<String, ByteArray>): Mount {
        val sock = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        val port = sock.localPort
        val token = uid()
        open[token] = sock
        thread(isDaemon = true, name = "xm-local-$port") {
            while (!sock.isClosed) {
                try {
                    val c = sock.accept()
                    thread(isDaemon = true) { serve(c, token, files) }
                } catch (_: Exception) { break }
            }
        }
        return Mount("http://127.0.0.1:$port/t/$token/", token) {
            try { sock.close() } catch (_: Exception) {}
            open.remove(token)
        }
    }

    /**
     * An unknown token does nothing.
     */
    fun close(token: String) { open.remove(token)?.let { try { it.close() } catch (_: Exception) {} } }

    private fun serve(c: Socket, token: String, files: Map<String, ByteArray>) {
        try {
            c.use {
                val reader = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8))
                val first = reader.readLine() ?: return
                // "GET /t/abc/app.js HTTP/1.1" gives "/t/abc/app.js"; the method is ignored.
                val path = first.split(" ").getOrNull(1) ?: "/"
                // Headers are read and discarded up to the blank line.
                while (true) { val l = reader.readLine() ?: break; if (l.isEmpty()) break } // headers
                val prefix = "/t/$token/"
                var body = ByteArray(0); var status = 404; var mime = "text/plain"
                if (path.startsWith(prefix)) {
                    // "/t/abc/img/a.png?v=1" becomes "img/a.png"; "/t/abc/" becomes empty, which
                    // serves index.html.
                    val rel = path.removePrefix(prefix).substringBefore("?").trimStart('/')
                    val data = if (rel.isEmpty()) files["index.html"] else files[rel]
                    if (data != null) { status = 200; body = data; mime = Webxdc.mimeFor(rel.ifEmpty { "index.html" }) }
                }
                val out: OutputStream = it.getOutputStream()
                // Every response closes the connection, so each request needs a new socket.
                out.write(
                    "HTTP/1.1 $status OK\r\nContent-Type: $mime\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray()
                )
                out.write(body); out.flush()
            }
        } catch (_: Exception) { }
    }
}
