package com.allavel.launcher.core.net

import androidx.compose.ui.graphics.ImageBitmap
import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.features.modules.host.AddressPolicy
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.removePrefix
import kotlin.text.removeSuffix
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.slf4j.LoggerFactory

/**
 * Decoded image cache.
 *
 * Two tiers:
 *  - an in-memory bitmap pool ([BitmapLruCache]) for instant reuse of already decoded images,
 *  - a disk byte cache (one file per SHA-256 of the URL) so downloaded images survive restarts
 *    without another network round-trip.
 *
 * Callers pass the [ImagePolicy] that matches where the URL came from. For [ImagePolicy.AnyHost]
 * the download goes through [fetchBounded], which refuses forbidden target addresses, oversized
 * bodies and redirects to refused hosts.
 */
class ImageCache(
    private val http: HttpClient,
    private val dir: Path,
    maxEntries: Int = 128,
    maxMemoryBytes: Long = 96 * 1024 * 1024,
    // Extra address check applied to every resolved host of an [ImagePolicy.AnyHost] download,
    // including each redirect hop and the DNS answers of the public client.
    private val addressAllowed: (InetAddress) -> Boolean = { !AddressPolicy.isForbidden(it) },
) {
    private val log = LoggerFactory.getLogger(ImageCache::class.java)

    private val memory = BitmapLruCache(maxBytes = maxMemoryBytes, maxEntries = maxEntries)
    private val inFlight = ConcurrentHashMap<String, Deferred<CachedImage?>>()
    // SupervisorJob keeps one failed load from cancelling the other loads in this scope.
    private val loads = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Client for arbitrary-host downloads: DNS answers are filtered through [addressAllowed] and
    // redirects are not followed automatically, so [fetchBounded] can re-check every hop.
    private val publicClient: HttpClient by lazy {
        val dns = Dns { host ->
            val all = Dns.SYSTEM.lookup(host)
            // All or nothing: an empty answer, or any single forbidden address, makes the whole
            // host fail to resolve.
            if (all.isNotEmpty() && all.all(addressAllowed)) {
                all
            } else {
                throw UnknownHostException("$host resolves to a non-public address")
            }
        }
        HttpClient(OkHttp) {
            // Non-2xx responses, 3xx included, reach the handler instead of throwing. Redirects
            // are read there, and readBody refuses other failures through requireSuccess.
            expectSuccess = false
            // Redirects are off in both Ktor and the preconfigured OkHttp client, so neither layer
            // follows a hop unchecked.
            followRedirects = false
            engine {
                preconfigured = OkHttpClient.Builder()
                    .dns(dns)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build()
            }
            install(UserAgent) { agent = AppInfo.userAgent }
            install(HttpTimeout) {
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = 60_000
                requestTimeoutMillis = 120_000
            }
        }
    }

    /** The already decoded image for [url] from memory, or null; never fetches. */
    fun peek(url: String, policy: ImagePolicy = ImagePolicy.AnyHost, maxSize: Int? = null): CachedImage? =
        if (policy.allows(url)) memory[key(url, maxSize)] else null

    // Decode an already-fetched byte array via [SafeImages]; returns null if the bytes can't be
    // decoded. Nothing is stored in the memory cache here.
    fun decode(bytes: ByteArray, maxSide: Int? = null): CachedImage? =
        if (SafeImages.isSvg(bytes)) {
            // SVG is a vector source, so it is rasterized instead of decoded.
            SafeImages.rasterizeSvg(bytes)?.let { CachedImage(it, 0.5f) }
        } else {
            SafeImages.decode(bytes, maxSide = maxSide)?.let { CachedImage(it) }
        }

    /** Cached *raw* bytes for an image URL, downloaded and written to disk if missing, or null. */
    suspend fun bytes(url: String, policy: ImagePolicy = ImagePolicy.AnyHost): ByteArray? =
        withContext(Dispatchers.IO) {
            val file = dir.resolve(Hashing.sha256(url.toByteArray()))
            // A file on disk is returned without any request. The file name depends only on the
            // URL, not on the policy.
            if (Files.isRegularFile(file)) return@withContext Files.readAllBytes(file)
            runCatching {
                val fetched =
                    if (policy == ImagePolicy.AnyHost) {
                        fetchBounded(url)
                    } else {
                        http.prepareGet(url).execute { readBody(it) }
                    }
                // The directory and file are created only after a successful fetch. A failed
                // download writes nothing.
                Files.createDirectories(dir)
                Files.write(file, fetched)
                fetched
            }.onFailure { log.debug("Image download failed for {}: {}", url, it.toString()) }
                .getOrNull()
        }

    // Read a response body. Rejects oversized declared lengths up front and re-checks the *actual*
    // length as it streams (Content-Length can lie), so the size bound can't be outrun.
    private suspend fun readBody(response: HttpResponse): ByteArray {
        response.requireSuccess()
        // An absent or non-numeric Content-Length gives null, leaving only the streaming check.
        val declared = response.headers["Content-Length"]?.toLongOrNull()
        if (declared != null && declared > MAX_DOWNLOAD_BYTES) {
            throw IOException("Image is larger than $MAX_DOWNLOAD_BYTES bytes")
        }
        val channel = response.bodyAsChannel()
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = channel.readAvailable(buffer, 0, buffer.size)
            if (read < 0) break
            // Zero bytes read on an open channel means no data is ready yet, so the loop waits
            // again. On a closed channel it means the body is complete.
            if (read == 0) {
                if (channel.isClosedForRead) break
                continue
            }
            out.write(buffer, 0, read)
            // The size is checked after each write, so at most one buffer past the limit is held:
            // 16 MiB + 64 KiB before the throw.
            if (out.size() > MAX_DOWNLOAD_BYTES) {
                throw IOException("Image is larger than $MAX_DOWNLOAD_BYTES bytes")
            }
        }
        return out.toByteArray()
    }

    // Follows redirects by hand, checking every hop with both the string-level [ImagePolicy]
    // and the resolved-address check ([hostAllowed] with [addressAllowed]), so a redirect to a
    // forbidden host is refused too.
    private suspend fun fetchBounded(start: String): ByteArray {
        var current = URI(start)
        // One initial request plus up to MAX_REDIRECTS redirects: with 5, six requests are made,
        // and a sixth redirect ends in "Too many redirects".
        repeat(MAX_REDIRECTS + 1) {
            // Both checks run on every hop, the first request included. The address check resolves
            // the host itself, apart from the client's filtered DNS, so one forbidden answer
            // refuses the hop before any request is made.
            if (!ImagePolicy.AnyHost.allows(current.toString()) || !hostAllowed(current.host, addressAllowed)) {
                throw IOException("Image host refused: ${current.host}")
            }
            val hop = current
            val (body, next) = publicClient.prepareGet(hop.toString()).execute { response ->
                if (response.status.value in REDIRECT_STATUSES) {
                    val location = response.headers["Location"] ?: throw IOException("Redirect without Location")
                    // URI.resolve turns a relative Location into an absolute URI against the hop
                    // that sent it. A null body tells the loop to request the next hop.
                    null to hop.resolve(location)
                } else {
                    readBody(response) to null
                }
            }
            if (body != null) return body
            // In this branch next is non-null, because a null body only comes from the redirect
            // path.
            current = next!!
        }
        throw IOException("Too many redirects")
    }

    /**
     * Bitmap for a URL governed by [policy], or null if it's refused or can't be fetched/decoded.
     * A URL the policy refuses returns null without any request or cache write. Concurrent loads
     * of the same key share one download and decode.
     */
    suspend fun load(
        url: String,
        policy: ImagePolicy = ImagePolicy.AnyHost,
        maxSize: Int? = null,
    ): CachedImage? {
        // The policy is checked before the memory lookup, so a refused URL gets null even if it
        // was cached under another policy.
        if (!policy.allows(url)) return null
        val key = key(url, maxSize)
        memory[key]?.let { return it }
        return shared(key) {
            val repr = bytes(url, policy) ?: return@shared null
            // Decode off the IO dispatcher, bounded to the bucketed target size.
            withContext(Dispatchers.Default) { decode(repr, maxSide = maxSize?.let(Companion::sizeStep)) }
        }
    }

    /**
     * Load an image whose cache key and fetch work the caller supplies. A failing [fetch] yields
     * null. Shares the in-memory LRU and the in-flight de-dupe with [load].
     */
    suspend fun load(
        url: String,
        policy: ImagePolicy,
        cacheKey: String,
        fetch: suspend () -> ByteArray?,
        decode: (ByteArray) -> CachedImage? = { this.decode(it) },
    ): CachedImage? {
        if (!policy.allows(url)) return null
        memory[cacheKey]?.let { return it }
        return shared(cacheKey) {
            // Any exception from fetch becomes null, and nothing is cached for that key.
            val repr = runCatching { fetch() }.getOrNull() ?: return@shared null
            withContext(Dispatchers.Default) { decode(repr) }
        }
    }

    /**
     * The bitmap of a local image **file**, or null if it's missing, too large or undecodable.
     * Memory-cached per path+mtime (and bucketed size) so repeated requests don't re-decode.
     */
    suspend fun loadFile(path: Path, maxSize: Int? = null): ImageBitmap? = withContext(Dispatchers.IO) {
        // The size is checked before reading, so an oversized file is never loaded into memory.
        if (!Files.isRegularFile(path) || Files.size(path) > MAX_FILE_BYTES) return@withContext null
        // The key includes mtime, so an edited file gets a fresh entry. The old entry stays until
        // the LRU evicts it.
        val key = "file:${path.toAbsolutePath()}:${Files.getLastModifiedTime(path).toMillis()}" +
            (maxSize?.let { "#${sizeStep(it)}" } ?: "")
        val image = memory[key] ?: run {
            val data = Files.readAllBytes(path)
            SafeImages.decode(data, maxSide = maxSize?.let(Companion::sizeStep))?.let {
                CachedImage(it).also { img -> memory[key] = img }
            }
        }
        image?.bitmap
    }

    // Shared de-duped, cached load keyed by [key]. The load runs on [loads], NOT the caller's
    // scope, so it doesn't depend on the caller staying alive, and `memory[key] = `
    // completes before the deferred clears from [inFlight] (so a later caller re-reads the cache).
    private suspend fun shared(key: String, load: suspend () -> CachedImage?): CachedImage? {
        val deferred = inFlight.computeIfAbsent(key) {
            loads.async {
                try {
                    // The cache write runs inside the task before the finally block. A caller
                    // arriving after the in-flight entry is gone finds the memory entry instead.
                    load()?.also { memory[key] = it }
                } finally {
                    inFlight.remove(key)
                }
            }
        }
        return deferred.await()
    }

    // Cache key includes the bucketed target size, so the same URL decoded for a different
    // target size gets its own entry.
    private fun key(url: String, maxSize: Int?) = if (maxSize == null) url else "$url#${sizeStep(maxSize)}"

    companion object {
        // Upper bound for a single downloaded image body.
        const val MAX_DOWNLOAD_BYTES: Long = 16L * 1024 * 1024
        const val MAX_REDIRECTS: Int = 5
        const val MAX_FILE_BYTES: Long = 64L * 1024 * 1024

        /**
         * Whether [host] resolves to at least one address and every resolved address is [allowed].
         * An empty host or a failed resolution is refused.
         */
        internal fun hostAllowed(host: String?, allowed: (InetAddress) -> Boolean): Boolean {
            if (host.isNullOrEmpty()) return false
            return runCatching {
                // URI.getHost keeps the brackets of an IPv6 literal such as "[::1]". They are
                // stripped so getAllByName can parse it.
                val resolved = InetAddress.getAllByName(host.removePrefix("[").removeSuffix("]"))
                resolved.isNotEmpty() && resolved.all(allowed)
            }.getOrDefault(false)
        }

        private val REDIRECT_STATUSES = setOf(301, 302, 303, 307, 308)

        /** Bucket a requested pixel size to the next 64-px step so near-size targets share a decode. */
        internal fun sizeStep(px: Int): Int = ((px.coerceAtLeast(1) + 63) / 64) * 64
    }
}
