package com.allavel.launcher.features.modules.host

import com.allavel.launcher.features.modules.runtime.InvocationToken
import java.util.concurrent.TimeUnit
import kotlin.io.use
import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer

/** [HttpTransport] over OkHttp whose default [Dns] rejects private resolutions at connect time. */
class OkHttpTransport(private val dns: Dns = Dns { host ->
    Dns.SYSTEM.lookup(host).also { addresses ->
        // The whole lookup fails if any resolved address is forbidden.
        if (addresses.any { AddressPolicy.isForbidden(it) }) throw PrivateAddressException(host)
    }
}) : HttpTransport {

    /** Built on first use. */
    private val client: OkHttpClient by lazy {
        // Redirects, connection retries and cookies are off, so each call sends exactly the
        // request given.
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cookieJar(CookieJar.NO_COOKIES)
            .dns(dns)
            .build()
    }

    override fun execute(request: OutgoingRequest, timeoutMs: Long, maxBody: Long, token: InvocationToken?): RawResponse {
        val okRequest = Request.Builder().url(request.url.toString())
            .apply { request.headers.forEach { (k, v) -> addHeader(k, v) } }
            .method(request.method, request.body?.toRequestBody(request.headers
                .firstOrNull { it.first.equals("Content-Type", true) }?.second?.toMediaTypeOrNull()))
            .build()
        val call = client.newCall(okRequest)
        // timeout().timeout() covers the whole call, including reading the body
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
        // Cancelling the token aborts the in-flight call, so a blocked read throws.
        val stop = token?.onCancel { call.cancel() }
        try {
            call.execute().use { response ->
                val body = response.body.source().use { source ->
                    val buffer = Buffer()
                    var total = 0L
                    // One read can overshoot by up to 64 KiB, which bounds the buffer at about
                    // maxBody + 64 KiB.
                    while (total <= maxBody) { // stop once more than maxBody bytes are buffered
                        val read = source.read(buffer, 64 * 1024)
                        if (read == -1L) break
                        total += read
                    }
                    // Returns at most maxBody + 1 bytes, so a caller sees an oversized body as
                    // size > maxBody. With maxBody 100 and a 64 KiB first read, 101 bytes come
                    // back.
                    buffer.readByteArray(minOf(buffer.size, maxBody + 1))
                }
                return RawResponse(response.code, response.headers.map { it.first to it.second }, body)
            }
        } finally {
            // release the cancel callback whether the call succeeded, timed out, or was aborted
            stop?.invoke()
        }
    }
}
