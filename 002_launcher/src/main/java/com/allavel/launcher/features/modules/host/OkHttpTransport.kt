package com.allavel.launcher.features.modules.host

import com.allavel.launcher.features.modules.runtime.InvocationToken
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The real transport. Its `OkHttpClient` follows no redirects, retries nothing and keeps no
 * cookies, because [HttpBroker] performs the redirect resolution itself and must see each redirect
 * before any bytes for it are read.
 *
 * The resolver is where [AddressPolicy] is enforced: OkHttp hands the resolved addresses straight to
 * its connector, so a resolver that rejects the forbidden ones makes "blocked at resolution" and
 * "never connected" the same statement.
 */
class OkHttpTransport(
    // Refuses the whole host as soon as any of its resolved addresses is forbidden, so the addresses
    // that were checked are the only ones that can be dialled.
    private val dns: Dns = Dns { host ->
        val all = Dns.SYSTEM.lookup(host)
        /**
         * The exception is an UnknownHostException, so OkHttp fails the call as it would an
         * ordinary lookup failure.
         */
        if (all.any(AddressPolicy::isForbidden)) throw PrivateAddressException(host)
        all
    },
) : HttpTransport {

    // Built lazily, on first use.
    private val client by lazy {
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cookieJar(CookieJar.NO_COOKIES)
            .dns(dns)
            .build()
    }

    override fun execute(
        request: OutgoingRequest,
        timeoutMs: Long,
        maxBody: Long,
        token: InvocationToken?,
    ): RawResponse {
        val builder = Request.Builder().url(request.url.toString())
        // addHeader rather than header, so repeated header names are all sent, in their original
        // order.
        for ((name, value) in request.headers) builder.addHeader(name, value)
        // Only the first Content-Type is used. An unparsable value gives a body with no media
        // type.
        val mediaType = request.headers
            .firstOrNull { it.first.equals("Content-Type", ignoreCase = true) }
            ?.second?.toMediaTypeOrNull()
        builder.method(request.method, request.body?.toRequestBody(mediaType))

        val call = client.newCall(builder.build())
        // Whole-call deadline, not just connect/read: a server that trickles one byte a minute must not
        // pin a broker worker for ever.
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
        // Cancelling the invocation cancels the call.
        val unregister = token?.onCancel { call.cancel() }
        return try {
            call.execute().use { response ->
                // Keep at most one byte past the cap so the caller can tell "exactly at the limit"
                // from "over it" without buffering an unbounded body first.
                val body = response.body!!.source().use { source ->
                    val buffer = okio.Buffer()
                    // Reads in 64 KiB chunks and stops once the buffer passes maxBody, so it can
                    // overshoot by up to one chunk before trimming. With maxBody at 100,000, two
                    // reads hold 131,072 bytes and 100,001 are kept.
                    while (buffer.size <= maxBody && source.read(buffer, 64L * 1024) != -1L) Unit
                    buffer.readByteArray(minOf(buffer.size, maxBody + 1))
                }
                RawResponse(
                    status = response.code,
                    headers = response.headers.map { (k, v) -> k to v },
                    body = body,
                )
            }
        } finally {
            // Unregister the cancel listener once the call is done, so no closure referencing the
            // call is left behind.
            unregister?.invoke()
        }
    }
}
