/*
 * Performs outbound HTTPS requests for modules over an injected HttpTransport. fetch first checks
 * the URL with checkUrl, takes a per-module rate slot, filters the caller's headers, and then
 * loops one hop at a time until a non-redirect response, the deadline or the redirect limit ends
 * the loop. Every hop is re-checked with checkUrl, and the final response goes through toResult.
 * fetchImage shares checkUrl and the transport but skips the rate limit and uses its own timeout
 * and size cap. The only shared mutable state is the per-module timestamp map behind takeRateSlot.
 */
package com.allavel.launcher.features.modules.host

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.features.modules.runtime.InvocationCancelledError
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import java.net.URI
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Executes one `http.fetch` call: validates the URL against the module's
 * declared HTTPS hosts (on every redirect hop too), enforces the timeout /
 * response-size cap / per-module rate limit, and turns the raw response into
 * the result object.
 */
class HttpFetcher(private val transport: HttpTransport) {

    /**
     * Maps a module id to the timestamps of its accepted fetches, oldest first. Each deque is read
     * and changed only inside synchronized on that deque.
     */
    private val rate = ConcurrentHashMap<String, ArrayDeque<Long>>()

    /**
     * Absolute https URL with a declared host, no userinfo, default or 443
     * port, and the hostname normalized to lowercase.
     */
    fun checkUrl(url: String, hosts: Set<String>, path: String = "url"): URI {
        val uri = try {
            URI(url)
        } catch (_: Exception) {
            throw HostError.invalid(path, "is not a valid URL")
        }
        val host = uri.host
        // Rejects relative URLs. It also rejects URIs whose authority java.net.URI cannot parse as
        // a server host, because their host is null.
        if (!uri.isAbsolute || host == null)
            throw HostError.invalid(path, "must be an absolute https:// URL")
        if (!uri.scheme.equals("https", true)) {
            throw HostError(
                "host_not_allowed",
                "Only https:// URLs are allowed",
                HostError.detailsOf("url" to url),
            )
        }
        if (uri.rawUserInfo != null) throw HostError.invalid(path, "must not contain user info")
        if (uri.port != -1 && uri.port != 443) {
            throw HostError("host_not_allowed", "Only port 443 is allowed", HostError.detailsOf("url" to url))
        }
        // Only the membership test uses the lowercased host, so the declared hosts must be stored
        // in lowercase to match. The returned URI keeps the input's casing.
        val normalized = host.lowercase()
        if (normalized !in hosts) {
            throw HostError(
                "host_not_allowed",
                "The module did not declare http:$normalized",
                HostError.detailsOf("host" to normalized),
            )
        }
        return uri
    }

    /** Throws rate_limited when the module's 60/minute budget is used up. */
    private fun takeRateSlot(moduleId: String) {
        val now = System.currentTimeMillis()
        val window = rate.getOrPut(moduleId) { ArrayDeque() }
        synchronized(window) {
            // Sliding window: timestamps 60,000 ms old or older are dropped. With 60 entries, the
            // oldest at 10,000 and now at 50,000, nothing is dropped, and the call throws with a
            // wait of 60,000 - 40,000 = 20,000 ms.
            while (window.isNotEmpty() && now - window.first() >= RATE_WINDOW_MS) {
                window.removeFirst()
            }
            if (window.size >= RATE_LIMIT) {
                throw HostError.rateLimited(RATE_WINDOW_MS - (now - window.first()))
            }
            // Only accepted calls are recorded, so rejected attempts do not push the window
            // forward.
            window.addLast(now)
        }
    }

    /** Runs a fetch for the handler `http.fetch` call. */
    fun fetch(
        runtime: ModuleRuntime,
        url: String,
        method: String,
        headers: Map<String, String>,
        body: String?,
        timeoutMs: Long,
    ): JsonObject {
        val hosts = runtime.manifest.httpHosts
        var current = checkUrl(url, hosts)
        // The slot is taken after URL validation, so a malformed URL costs nothing. It is taken
        // before any network work, so failed requests still count.
        takeRateSlot(runtime.id)

        val userAgent = "AllavelLauncher/${AppInfo.version} " +
            "(module ${runtime.manifest.id}/${runtime.manifest.version})"
        // Names in STRIPPED and any "proxy-" header are dropped case-insensitively. User-Agent is
        // always set by the fetcher itself.
        val outgoing = headers
            .filterKeys { it.lowercase() !in STRIPPED && !it.lowercase().startsWith("proxy-") }
            .toList()
            .toMutableList()
        var currentMethod = method
        var currentBody = body?.toByteArray()
        // The default Content-Type is added only when there is a body and the caller supplied
        // none.
        if (currentBody != null && outgoing.none { it.first.equals("Content-Type", true) }) {
            outgoing.add("Content-Type" to "text/plain; charset=utf-8")
        }
        // One deadline covers the whole redirect chain, and each hop gets only what is left. With
        // timeoutMs 10,000 and a first hop taking 7,000 ms, the second hop gets about 3,000 ms.
        val deadline = System.currentTimeMillis() + timeoutMs
        var redirects = 0
        while (true) {
            val remaining = deadline - System.currentTimeMillis()
            if (remaining <= 0) {
                throw HostError("timeout", "The request did not complete within $timeoutMs ms")
            }
            val requestHeaders = buildList {
                // Content-Type belongs to the original body; a redirect that
                // drops the body must not carry it along.
                addAll(outgoing.filter { currentBody != null || !it.first.equals("Content-Type", true) })
                add("User-Agent" to userAgent)
            }
            val response = try {
                transport.execute(
                    OutgoingRequest(current, currentMethod, requestHeaders, currentBody),
                    remaining,
                    MAX_BODY,
                    runtime.token,
                )
            } catch (_: PrivateAddressException) {
                throw HostError(
                    "host_not_allowed",
                    "The host resolves to a private network address",
                    HostError.detailsOf("reason" to "private_address", "host" to current.host),
                )
            } catch (_: java.io.InterruptedIOException) {
                // InterruptedIOException is a subclass of IOException, so this catch must come
                // before the general one. Cancellation is checked before reporting a timeout.
                if (runtime.token.cancelled) throw InvocationCancelledError()
                throw HostError("timeout", "The request did not complete within $timeoutMs ms")
            } catch (error: java.io.IOException) {
                if (runtime.token.cancelled) throw InvocationCancelledError()
                throw HostError.network("Network error: ${error.message ?: error.javaClass.simpleName}")
            }
            // A redirect status without a Location header is not followed; it is returned as an
            // ordinary response.
            val location = if (response.status in setOf(301, 302, 303, 307, 308)) {
                response.headers
                    .firstOrNull { it.first.equals("Location", true) }
                    ?.second
            } else null
            if (location == null) {
                // The transport was given MAX_BODY as its cap, and this check turns an oversized
                // body into a too_large error.
                if (response.body.size > MAX_BODY) {
                    throw HostError(
                        "too_large",
                        "The response body is larger than 5 MiB",
                        HostError.detailsOf("limit" to MAX_BODY),
                    )
                }
                return toResult(response, currentMethod)
            }
            redirects += 1
            // Up to MAX_REDIRECTS (5) hops are followed, and the sixth redirect throws.
            if (redirects > MAX_REDIRECTS) {
                throw HostError.network("Too many redirects (more than $MAX_REDIRECTS)", null, "too_many_redirects")
            }
            val next = try {
                // Relative Location values resolve against the current hop's URL, not the original
                // one.
                current.resolve(location.trim())
            } catch (_: Exception) {
                throw HostError.network("Invalid redirect location", null, "bad_redirect")
            }
            current = try {
                checkUrl(next.toString(), hosts, path = "redirect")
            } catch (error: HostError) {
                // Both kinds of checkUrl failure become host_not_allowed for the caller. They
                // differ only in the message.
                if (error.code == "invalid_argument") {
                    throw HostError(
                        "host_not_allowed",
                        "A redirect pointed to a URL that is not allowed",
                        HostError.detailsOf("url" to next.toString()),
                    )
                }
                throw HostError(
                    "host_not_allowed",
                    "A redirect left the declared hosts: ${error.message}",
                    HostError.detailsOf("url" to next.toString()),
                )
            }
            // 303 always becomes a bodyless GET; 301/302 only rewrite POST,
            // while 307/308 keep method and body.
            if (response.status == 303 ||
                ((response.status == 301 || response.status == 302) && currentMethod == "POST")
            ) {
                // A HEAD request stays HEAD even after a 303.
                currentMethod = if (currentMethod == "HEAD") "HEAD" else "GET"
                currentBody = null
            }
        }
    }

    /**
     * Raw bytes for `ui.loadImage`: the whole fetch chain with its own size
     * cap and a fixed 15 s timeout, no rate limit. Redirects are re-checked
     * here too, not only in `fetch`.
     */
    fun fetchImage(url: String, hosts: Set<String>, moduleTag: String): ByteArray {
        var current = checkUrl(url, hosts)
        // Six iterations give one initial request plus up to five redirects. return@repeat moves
        // on to the next hop, and a redirect on the sixth response ends the loop and reaches the
        // throw below.
        repeat(6) {
            // No cancellation token is passed, and transport exceptions propagate unchanged,
            // including PrivateAddressException.
            val response = transport.execute(
                OutgoingRequest(
                    current,
                    "GET",
                    listOf("User-Agent" to "AllavelLauncher/${AppInfo.version} (module $moduleTag)"),
                    null,
                ),
                15_000,
                MAX_IMAGE,
                null,
            )
            if (response.status in setOf(301, 302, 303, 307, 308)) {
                val location = response.headers.firstOrNull { it.first.equals("Location", true) }?.second
                    ?: throw java.io.IOException("Redirect without Location")
                // Each hop is re-validated, and errors from resolve or checkUrl propagate to the
                // caller.
                current = checkUrl(current.resolve(location.trim()).toString(), hosts, "redirect")
                return@repeat
            }
            // Non-2xx statuses are errors here, unlike fetch, which returns any final status.
            if (response.status !in 200..299) throw java.io.IOException("HTTP ${response.status}")
            if (response.body.size > MAX_IMAGE) throw java.io.IOException("Image larger than 2 MiB")
            return response.body
        }
        throw java.io.IOException("Too many redirects")
    }

    /** Response → result object: lowercased headers (Set-Cookie dropped),
     *  decoded text, parsed json. */
    private fun toResult(response: RawResponse, method: String): JsonObject {
        // Repeated header names are joined with ", " in arrival order, so two Vary headers "a" and
        // "b" give "a, b". A linked map keeps first-seen order.
        val headers = linkedMapOf<String, String>()
        for ((name, value) in response.headers) {
            val key = name.lowercase()
            if (key == "set-cookie") continue
            headers[key] = headers[key]?.let { "$it, $value" } ?: value
        }
        val contentType = headers["content-type"].orEmpty()
        // Takes the charset parameter with or without quotes. 'text/html; charset="ISO-8859-1"'
        // yields ISO-8859-1, while an unknown or missing name falls back to UTF-8.
        val charset = Regex("(?i)charset=\"?([^\";\\s]+)").find(contentType)
            ?.groupValues?.get(1)
            ?.let { runCatching { Charset.forName(it) }.getOrNull() }
            ?: Charsets.UTF_8
        // HEAD responses always give empty text, whatever bytes the transport returned.
        val text = if (method == "HEAD") "" else String(response.body, charset)
        val mime = contentType.substringBefore(';').trim().lowercase()
        // JSON is parsed only for application/json or "+json" types, and a parse failure gives
        // JsonNull instead of an error.
        val json: JsonElement? = if (mime == "application/json" || mime.endsWith("+json")) {
            runCatching { Json.parseToJsonElement(text) }.getOrNull()
        } else null
        return buildJsonObject {
            put("status", response.status)
            put("headers", JsonObject(headers.mapValues { JsonPrimitive(it.value) }))
            put("text", text)
            put("json", json ?: JsonNull)
        }
    }

    companion object {
        /**
         * The body caps are 5,242,880 bytes for fetch and 2,097,152 bytes for images.
         */
        const val MAX_BODY: Long = 5 * 1024 * 1024
        const val MAX_IMAGE: Long = 2 * 1024 * 1024
        const val MAX_REDIRECTS = 5
        const val RATE_LIMIT = 60
        const val RATE_WINDOW_MS: Long = 60_000

        /** RFC 7230 token chars. */
        val TOKEN_CHARS: Set<Char> =
            (('a'..'z') + ('A'..'Z') + ('0'..'9') + "!#\$%&'*+-.^_`|~".toList()).toSet()

        /**
         * Entries are lowercase because the filter in fetch lowercases header names before testing
         * membership.
         */
        private val STRIPPED = setOf(
            "host", "content-length", "connection", "transfer-encoding",
            "cookie", "user-agent",
        )
    }
}
