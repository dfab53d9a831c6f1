package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.UiText
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import kotlin.coroutines.cancellation.CancellationException

/**
 * A downloader that enforces these rules:
 *
 *  1. **Manual redirects.** [client] follows NOTHING (`followRedirects = false`);
 *     every hop is re-validated with [allowUrl], the same as the first. An
 *     over-long chain fails closed instead.
 *  2. **Header cap, then stream cap.** `Content-Length` rejects an obviously big
 *     body before a byte is read; the running count caps a body that LIES about
 *     its length (chunked / wrong header).
 *  3. **Non-2xx is not bytes.** Any non-2xx final status comes back as an empty
 *     [Fetched] carrying `Retry-After`; only a 2xx body is read.
 */
class SkinDownloader(
    http: HttpClient,
    private val allowUrl: (URI) -> Boolean = SkinSources::isAllowedByPolicy,
) {
    /**
     * With redirects off, every 3xx reaches the execute block instead of being followed without
     * allowUrl.
     */
    private val client: HttpClient by lazy { http.config { followRedirects = false } }

    /**
     * GET [url] and return its bytes, following redirects manually. Throws a
     * [SkinSourceException] on a refused URL, an oversized body, a broken or
     * refused redirect, or a transport failure; any final status comes back as
     * a [Fetched].
     */
    suspend fun get(url: String, maxBytes: Int, accept: String = "image/png"): Fetched {
        // A URL that does not parse is refused before any request is made.
        var current = runCatching { URI(url) }.getOrNull()
            ?: throw SkinSourceException(SkinSourceException.Kind.REFUSED, UiText.of(SkinsStrings.sourceUnrecognised))
        if (!allowUrl(current)) {
            throw SkinSourceException(SkinSourceException.Kind.REFUSED, UiText.of(SkinsStrings.httpsOnly))
        }
        // One initial request plus up to MAX_REDIRECTS hops: with 3, four requests at most. A
        // redirect on the last one falls through to the throw below.
        repeat(MAX_REDIRECTS + 1) {
            // The execute block yields either a Fetched or a (status, Location) pair, and the when
            // below tells them apart.
            val step: Any = try {
                client.prepareGet(current.toString()) { header(HttpHeaders.Accept, accept) }
                    .execute { response ->
                        val s = response.status.value
                        // A redirect: hand the target straight up to be re-validated below.
                        if (s in REDIRECTS) {
                            return@execute s to response.headers[HttpHeaders.Location]
                        }
                        if (s !in 200..299) {
                            return@execute Fetched(s, ByteArray(0), response.headers[HttpHeaders.RetryAfter])
                        }
                        // Content-Length under the ceiling is necessary, NOT sufficient: a proxy
                        // can omit or stream a different amount — hence the running cap below.
                        val declared = response.headers[HttpHeaders.ContentLength]?.toLongOrNull()
                        if (declared != null && declared > maxBytes) throw tooLarge(maxBytes)
                        val channel = response.bodyAsChannel()
                        val out = ByteArrayOutputStream()
                        val buf = ByteArray(16 * 1024)
                        while (true) {
                            val read = channel.readAvailable(buf, 0, buf.size)
                            // -1 ends the body; 0 ends it only once the channel is closed.
                            if (read < 0) break
                            if (read == 0) {
                                if (channel.isClosedForRead) break else continue
                            }
                            out.write(buf, 0, read)
                            // Checked after the write, so a body of exactly maxBytes is accepted
                            // and maxBytes + 1 fails. At most maxBytes plus one 16 KiB buffer is
                            // held.
                            if (out.size() > maxBytes) throw tooLarge(maxBytes)
                        }
                        Fetched(s, out.toByteArray(), null)
                    }
            } catch (e: CancellationException) {
                throw e
            } catch (e: SkinSourceException) {
                throw e
            } catch (e: IOException) {
                throw SkinSourceException(SkinSourceException.Kind.NETWORK, UiText.of(SkinsStrings.downloadNetwork), e)
            }
            when (step) {
                is Fetched -> return step // every final status
                is Pair<*, *> -> {
                    val (status, location) = step
                    val target = location as? String
                        ?: throw SkinSourceException(SkinSourceException.Kind.BAD_RESPONSE, UiText.of(SkinsStrings.downloadFailed, status as Int))
                    // Resolving against current lets a relative Location such as "/x.png" keep the
                    // current scheme and host. An unparsable target becomes null and is refused.
                    val next = runCatching { current.resolve(target.trim()) }.getOrNull()
                    if (next == null || !allowUrl(next)) {
                        throw SkinSourceException(SkinSourceException.Kind.REDIRECT_REFUSED, UiText.of(SkinsStrings.redirectRefused))
                    }
                    current = next
                }
            }
        }
        throw SkinSourceException(SkinSourceException.Kind.REDIRECT_REFUSED, UiText.of(SkinsStrings.redirectRefused))
    }

    private fun tooLarge(maxBytes: Int) = SkinSourceException(
        SkinSourceException.Kind.TOO_LARGE,
        UiText.of(SkinsStrings.invalidTooLarge, maxBytes / 1024),
    )

    companion object {
        const val MAX_REDIRECTS = 3
        private val REDIRECTS = setOf(301, 302, 303, 307, 308)
    }
}
