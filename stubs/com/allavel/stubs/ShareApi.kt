// Stand-in (not part of the launcher) for the modpack share service on the product API (`allavel.api.baseUrl`,
// features/modpacks/share/ShareClient): upload (multipart, signed in), info, download with its SHA-256 header, and
// delete by the owner. Shares live in memory; codes are random, hashes and sizes are computed from the bytes sent.
package com.allavel.stubs

import java.security.MessageDigest
import java.time.Instant
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class ShareApi {
    class Share(val code: String, val owner: AllavelStubUser, val title: String, val fileName: String, val bytes: ByteArray) {
        val sha256: String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val createdAt: Instant = Instant.now()
        val downloads = AtomicLong()
    }

    /** The shares held, by code. */
    val shares = ConcurrentHashMap<String, Share>()

    private fun Share.json(): JsonObject = buildJsonObject {
        put("code", code); put("title", title); put("size_bytes", bytes.size); put("sha256", sha256)
        val enzpack = fileName.endsWith(".enzpack")
        put("kind", if (enzpack) "enzpack" else "mrpack"); put("format", if (enzpack) "enzpack" else "mrpack")
        put("downloads", downloads.get()); put("created_at", createdAt.toString())
        putJsonObject("owner") { put("name", owner.name) }
    }

    internal fun install(server: StubServer) {
        server.route("POST", "/api/v1/shares") { call ->
            val user = server.allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
            val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
                ?.takeIf { it.isNotEmpty() } ?: return@route call.apiError(400, "invalid_request")
            val parts = multipart(call.body, boundary)
            val file = parts.firstOrNull { it.first == "file" } ?: return@route call.apiError(400, "file_missing")
            if (file.third.size > MAX_BYTES) return@route call.apiError(413, "too_large")
            val title = parts.firstOrNull { it.first == "title" }?.third?.toString(Charsets.UTF_8)
                ?: file.second.orEmpty().substringBeforeLast('.')
            val share = Share(apiRandomId(10), user, title, file.second.orEmpty(), file.third).also { shares[it.code] = it }
            call.json(buildJsonObject {
                put("code", share.code); put("url", "${server.base}/s/${share.code}"); put("title", share.title)
                put("sha256", share.sha256); put("size_bytes", share.bytes.size)
            }.toString(), 201)
        }
        server.route("GET", "/api/v1/shares/([^/]+)") { call ->
            val share = shares[call.groups[0]] ?: return@route call.apiError(404, "not_found")
            call.json(share.json().toString())
        }
        server.route("GET", "/api/v1/shares/([^/]+)/download") { call ->
            val share = shares[call.groups[0]] ?: return@route call.apiError(404, "not_found")
            share.downloads.incrementAndGet()
            call.exchange.responseHeaders.add("X-Content-SHA256", share.sha256)
            call.respond(200, share.bytes, "application/octet-stream")
        }
        server.route("DELETE", "/api/v1/shares/([^/]+)") { call ->
            val user = server.allavelUser(call) ?: return@route call.apiError(401, "unauthorized")
            val share = shares[call.groups[0]] ?: return@route call.apiError(404, "not_found")
            if (share.owner.id != user.id) return@route call.apiError(403, "forbidden")
            shares.remove(share.code)
            call.respond(204)
        }
    }

    companion object {
        private const val MAX_BYTES = 50L * 1024 * 1024
        private val byServer = Collections.synchronizedMap(WeakHashMap<StubServer, ShareApi>())

        /** The share stand-in installed on [server]. */
        fun of(server: StubServer): ShareApi = byServer.getOrPut(server) { ShareApi() }

        /** The parts of a multipart/form-data body: (name, file name, bytes). */
        private fun multipart(body: ByteArray, boundary: String): List<Triple<String, String?, ByteArray>> {
            val text = String(body, Charsets.ISO_8859_1)
            return text.split("--$boundary").drop(1).filterNot { it.startsWith("--") }.mapNotNull { part ->
                val head = part.substringBefore("\r\n\r\n", "").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                val name = Regex("(?<![A-Za-z])name=\"?([^\";\r\n]+)").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
                val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                Triple(name, fileName, content.toByteArray(Charsets.ISO_8859_1))
            }
        }
    }
}

fun StubServer.installShareApi() = ShareApi.of(this).install(this)
