// Stand-ins for the launcher's outside services (not part of the launcher): one HTTP server on the JDK's built-in
// server, on 127.0.0.1, with each service mounted under its own prefix (`/api`, `/modrinth`, ...). Each file in this
// folder installs one service's calls; state lives in memory and the answers are computed from what is sent.
// Tests start it in-process (`Stubs.start().use { ... }`); `main` starts it for a manual run and prints the
// `-Dallavel.<name>.baseUrl` settings that point the launcher at it.
package com.allavel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class StubServer(port: Int = 0) : Closeable {
    class Call(val exchange: HttpExchange, val groups: List<String>) {
        val method: String get() = exchange.requestMethod
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }
        val body: ByteArray by lazy { exchange.requestBody.readBytes() }
        val text: String get() = body.toString(Charsets.UTF_8)
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
        /** The host the request names, without its port. */
        val host: String get() = header("Host").orEmpty().substringBefore(':')

        fun respond(status: Int, body: ByteArray = ByteArray(0), type: String = "application/json") {
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        }

        fun json(text: String, status: Int = 200) = respond(status, text.toByteArray())

        private fun String.decode() = URLDecoder.decode(this, Charsets.UTF_8)
    }

    private class Route(val method: String, val path: Regex, val handler: (Call) -> Unit)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val routes = CopyOnWriteArrayList<Route>()

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.rawPath
            val match = routes.firstNotNullOfOrNull { r ->
                r.path.matchEntire(path)?.takeIf { r.method == exchange.requestMethod }?.let { r to it }
            }
            try {
                if (match == null) Call(exchange, emptyList()).json("""{"error":"not_found"}""", 404)
                else match.first.handler(Call(exchange, match.second.groupValues.drop(1)))
            } catch (e: Exception) {
                runCatching { Call(exchange, emptyList()).json("""{"error":"${e.javaClass.simpleName}"}""", 500) }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** The base URL of one service, as the launcher's `allavel.<name>.baseUrl` setting takes it. */
    fun url(service: String): String = "$base/$service"

    /** Adds a call: [path] is a regex over the raw path, its groups reach the handler as [Call.groups]. */
    fun route(method: String, path: String, handler: (Call) -> Unit) {
        routes += Route(method, Regex(path), handler)
    }

    override fun close() = server.stop(0)
}

/**
 * Starts every stand-in on the port given as the first argument (default 8765), with the `/standin/` routes that fill
 * them (StandInFill.kt) and a relay node for shared servers, and prints the launcher settings: the base URLs, the
 * hosts file and the trust store of the stand-ins' TLS server.
 */
fun main(args: Array<String>) {
    val stubs = Stubs.start(args.firstOrNull()?.toIntOrNull() ?: 8765).apply { installStandInFill() }
    Relay.of(stubs).serve(TunnelRelay()) // the relay node that tunnel grants name, refusing the players owners block
    println("Stand-ins listening on ${stubs.base}; launcher settings:")
    val tls = listOf("jdk.net.hosts.file" to "${StandInStorage.hostsFile}") +
        listOf("trustStore", "trustStorePassword", "trustStoreType").map { "javax.net.ssl.$it" to System.getProperty("javax.net.ssl.$it") }
    println((Stubs.all.map { it.first }.distinct().map { "allavel.$it.baseUrl" to stubs.url(it) } + tls).joinToString(" ") { "-D${it.first}=${it.second}" })
}
