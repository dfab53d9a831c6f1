package com.allavel.launcher.features.cloud.console

import com.allavel.launcher.core.AppInfo
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * [ConsoleTransport] backed by Ktor's OkHttp engine with the WebSocket plugin.
 *
 * Only these URLs are accepted:
 * - `wss://`, or
 * - `ws://` to a loopback address (`127.0.0.1`, `localhost`, `[::1]`).
 * Anything else is refused before a socket is opened.
 *
 * When [origin] is set, it is sent as the `Origin` header on the upgrade request.
 */
class KtorConsoleTransport(
    private val origin: String?,
) : ConsoleTransport, AutoCloseable {

    private val client = HttpClient(OkHttp) {
        install(UserAgent) { agent = AppInfo.userAgent }
        // Pings every 20 seconds so an idle session is still probed.
        install(WebSockets) { pingIntervalMillis = 20_000 }
    }
    /**
     * SupervisorJob stops one failed reader from cancelling other sessions' readers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override suspend fun open(url: String): ConsoleChannel {
        // Checked before connecting, so a refused URL throws IllegalArgumentException with no
        // socket opened.
        require(isAllowed(url)) { "Refusing console socket URL" }
        val session = client.webSocketSession(url) {
            origin?.let { header(HttpHeaders.Origin, it) }
        }
        // When full, send suspends and frame reading pauses until the consumer catches up.
        val incoming = Channel<String>(Channel.BUFFERED)
        scope.launch {
            try {
                for (frame in session.incoming) {
                    if (frame is Frame.Text) incoming.send(frame.readText())
                    // Non-text frames are ignored.
                }
            } finally {
                // Ends consumers' loops whether the session ended, failed or was cancelled.
                incoming.close()
            }
        }
        return object : ConsoleChannel {
            override val incoming: ReceiveChannel<String> = incoming
            override suspend fun send(text: String) {
                session.send(Frame.Text(text))
            }
            override suspend fun close() = session.close()
        }
    }

    override fun close() {
        // Readers stop before the client they read through shuts down.
        scope.cancel()
        client.close()
    }

    companion object {
        /** True only for `wss://`, or `ws://` to a loopback host. */
        fun isAllowed(url: String): Boolean {
            // A malformed URL is refused instead of throwing.
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            // URI gives an IPv6 host in brackets, e.g. "[::1]", hence that form below; no host
            // means refused.
            val host = uri.host ?: return false
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            return when (scheme) {
                "wss" -> true
                "ws" -> host == "127.0.0.1" || host == "localhost" || host == "[::1]"
                else -> false
            }
        }
    }
}
