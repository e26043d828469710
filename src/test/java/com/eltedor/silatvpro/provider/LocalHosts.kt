package com.eltedor.silatvpro.provider

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.util.Collections

/**
 * Test web host: an HttpServer on 127.0.0.1 answering for any public host name, plus an
 * [HttpFetcher] that sends `https://<host>/<path>` to it as `/<host>/<path>` and reports the
 * original https URL as the final URL. [answer] gets (host, path, query) and returns the status,
 * content type and body.
 */
class LocalHosts(private val answer: (String, String, String?) -> Triple<Int, String, ByteArray>) : AutoCloseable {
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val raw = ex.requestURI
            val host = raw.rawPath.removePrefix("/").substringBefore('/')
            val path = "/" + raw.rawPath.removePrefix("/").substringAfter('/', "")
            requests += "$host$path" + (raw.rawQuery?.let { "?$it" } ?: "")
            val (code, type, body) = answer(host, path, raw.rawQuery)
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    val fetcher = object : HttpFetcher {
        override fun get(url: String, headers: Map<String, String>, maxBytes: Int): HttpResponse {
            val u = URI(url)
            val local = "http://127.0.0.1:${server.address.port}/${u.host}${u.rawPath}" + (u.rawQuery?.let { "?$it" } ?: "")
            val c = URL(local).openConnection() as HttpURLConnection
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            val code = c.responseCode
            val body = ((if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() }) ?: ByteArray(0)
            return HttpResponse(code, c.contentType, url, body.copyOf(minOf(body.size, maxBytes)), body.size > maxBytes)
        }
    }

    override fun close() = server.stop(0)

    companion object {
        fun json(text: String) = Triple(200, "application/json", text.toByteArray())
        val notFound = Triple(404, "text/plain", ByteArray(0))
    }
}
