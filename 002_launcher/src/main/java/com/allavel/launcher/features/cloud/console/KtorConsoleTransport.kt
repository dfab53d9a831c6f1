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
import io.ktor.websocket.readText
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * Production [ConsoleTransport] backed by Ktor's WebSocket client (OkHttp engine).
 * The Ktor session is wrapped behind the [ConsoleChannel] interface.
 */
class KtorConsoleTransport(private val origin: String?) : ConsoleTransport, AutoCloseable {

    private val client = HttpClient(OkHttp) {
        install(UserAgent) { agent = AppInfo.userAgent }
        install(WebSockets) { pingIntervalMillis = 20_000 }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override suspend fun open(url: String): ConsoleChannel {
        // A refused URL throws IllegalArgumentException before any connection is made.
        require(isAllowed(url)) { "Refusing console socket URL" }
        val session = client.webSocketSession(url) {
            // Send the configured Origin header, if any.
            if (origin != null) header(HttpHeaders.Origin, origin)
        }
        // Text frames are forwarded into a buffered channel until the socket ends.
        val incomingChannel = Channel<String>(Channel.BUFFERED)
        // SupervisorJob keeps one reader's failure from cancelling the readers of other open
        // sockets.
        scope.launch {
            try {
                for (frame in session.incoming) {
                    // Non-text frames are dropped; send suspends while the buffer is full, which
                    // pauses socket reads.
                    if (frame is Frame.Text) incomingChannel.send(frame.readText())
                }
            } finally {
                // Closing here ends consumer loops whether the socket ends, fails or is cancelled.
                incomingChannel.close()
            }
        }
        return object : ConsoleChannel {
            override val incoming: ReceiveChannel<String> = incomingChannel
            override suspend fun send(text: String) {
                session.send(Frame.Text(text))
            }
            override suspend fun close() {
                session.close()
            }
        }
    }

    override fun close() {
        scope.cancel()
        client.close()
    }

    companion object {
        // wss everywhere; ws only to loopback.
        fun isAllowed(url: String): Boolean {
            // A malformed URL makes URI() throw, and a URL with no host (such as a relative one)
            // has a null host; both are refused.
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            val host = uri.host ?: return false
            return when (uri.scheme?.lowercase()) {
                "wss" -> true
                "ws" -> host == "127.0.0.1" || host == "localhost" || host == "[::1]"
                else -> false
            }
        }
    }
}
