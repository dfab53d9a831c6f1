package com.allavel.launcher.auth.allavel

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One-shot loopback HTTP listener for the Allavel OAuth redirect. Binds a
 * localhost port, waits for the browser to hit the redirect URI, captures the
 * `code` (or `error`), responds with a small page, then shuts down.
 */
class LoopbackReceiver(
    private val port: Int = DEFAULT_PORT,
    private val path: String = "/callback",
) {
    private var server: HttpServer? = null
    /**
     * Completes at most once. Later `complete` calls return false, so the first accepted callback
     * wins and later ones still get a page but change nothing.
     */
    private val result = CompletableDeferred<LoopbackResult>()

    val redirectUri: String get() = "http://127.0.0.1:$port$path"

    fun start(expectedState: String) {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 1)
        val handler: (HttpExchange) -> Unit = { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty()
            // Malformed query strings are treated as if no parameters were sent.
            val params = runCatching {
                query.split('&')
                    .filter { it.contains('=') }
                    .associate { kv ->
                        val (k, v) = kv.split('=', limit = 2)
                        // Splitting with limit 2 keeps any '=' inside a value. On duplicate keys
                        // `associate` keeps the last one.
                        URLDecoder.decode(k, StandardCharsets.UTF_8) to URLDecoder.decode(v, StandardCharsets.UTF_8)
                    }
            }.getOrDefault(emptyMap())

            val correctPath = exchange.requestURI.path == path
            val stateOk = params["state"] == expectedState

            val outcome: LoopbackResult? =
                when {
                    !correctPath -> null // unrelated request (e.g. favicon): ignore without ending the flow
                    // State is checked before `error`, so an error callback carrying the wrong
                    // state is ignored as well and cannot end the flow.
                    !stateOk -> null // mismatched/replayed callback: ignore, keep the flow alive
                    // An empty `error` value still counts as an error, because only null is
                    // skipped.
                    params["error"] != null -> LoopbackResult.Error(params["error"]!!, params["error_description"])
                    params["code"].isNullOrBlank() -> LoopbackResult.Error("missing_code", "No authorization code was returned.")
                    else -> LoopbackResult.Code(params["code"]!!)
                }

            val body = page(outcome is LoopbackResult.Code).toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.responseHeaders.add("Cache-Control", "no-store")
            val status = if (!correctPath) 404 else if (outcome != null) 200 else 400
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }

            // Settle the flow only on a meaningful outcome: a genuine code or error.
            // Unrelated requests and wrong-state callbacks are ignored so they can't
            // abort the real callback.
            if (outcome != null) result.complete(outcome)
        }
        // Registering at "/" routes every path through the handler, so a wrong path gets the 404
        // page from this handler.
        s.createContext("/", handler)
        s.start()
        server = s
    }

    /** Suspends until the browser delivers the redirect, with a timeout. */
    suspend fun await(timeoutMillis: Long = 5 * 60 * 1000): LoopbackResult {
        // `finally` shuts the server down after a result, a timeout or a cancellation.
        return try {
            withTimeoutOrNull(timeoutMillis) { result.await() }
                ?: throw UserFacingException(UiText.of(AllavelStrings.timedOut))
        } finally {
            stop()
        }
    }

    /**
     * Repeated calls do nothing once `server` is null.
     */
    fun stop() {
        server?.stop(0)
        server = null
    }

    /**
     * Only fixed strings are interpolated here. No request data reaches the page.
     */
    private fun page(ok: Boolean): String {
        val title = if (ok) "Signed in to Allavel" else "Sign-in failed"
        val body = if (ok) "You can close this tab and return to Allavel Launcher."
        else "Return to Allavel Launcher for details and try again."
        val accent = if (ok) "#22c55e" else "#ef4444"
        return """<!doctype html><html><head><meta charset="utf-8"><title>$title</title>
            <style>body{font-family:system-ui,sans-serif;background:#0b0b0c;color:#fafafa;display:grid;place-items:center;height:100vh;margin:0}
            .c{text-align:center}.d{width:12px;height:12px;border-radius:6px;background:$accent;display:inline-block;margin-right:8px}</style>
            </head><body><div class="c"><h2><span class="d"></span>$title</h2><p>$body</p></div></body></html>"""
    }

    companion object {
        const val DEFAULT_PORT = 53682
    }
}
