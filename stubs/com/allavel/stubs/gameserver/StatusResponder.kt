// Stand-in (not part of the launcher) for a Minecraft server's status side: a tiny TCP server on 127.0.0.1 that
// answers the Server List Ping the launcher sends (handshake, status request, ping) the way a server does. The
// status it reports is read from [status] on each request, and every handshake received is kept in [handshakes].
// Tests start it on its own; the game-server stand-in (StandInServer.kt) answers on its port with it.
package com.allavel.stubs.gameserver

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

class StatusResponder(port: Int = 0, bind: InetAddress = InetAddress.getLoopbackAddress()) : AutoCloseable {
    /** What a status answer reports. */
    class Status(val version: String, val motd: String, val online: Int, val max: Int, val sample: List<String> = emptyList())

    /** A handshake as the client sent it. */
    class Handshake(val protocol: Int, val host: String, val port: Int, val nextState: Int)

    @Volatile
    var status: Status = Status("stand-in", "A Minecraft Server", 0, 20)
    val handshakes: MutableList<Handshake> = CopyOnWriteArrayList()

    private val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(bind, port)) }
    val port: Int get() = socket.localPort

    init {
        Thread({
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                Thread({ client.use { serve(it) } }, "status-responder-client").apply { isDaemon = true }.start()
            }
        }, "status-responder").apply { isDaemon = true }.start()
    }

    private fun serve(client: Socket) {
        client.soTimeout = 10_000
        val input = DataInputStream(client.getInputStream().buffered())
        val output = client.getOutputStream()
        try {
            val handshake = readPacket(input)
            if (handshake.first != 0x00) return
            val body = DataInputStream(ByteArrayInputStream(handshake.second))
            val protocol = readVarInt(body)
            val host = String(ByteArray(readVarInt(body)).also { body.readFully(it) }, Charsets.UTF_8)
            val port = body.readUnsignedShort()
            val next = readVarInt(body)
            handshakes += Handshake(protocol, host, port, next)
            // A handshake asking for anything but status (a login, for one) is closed here without
            // an answer, where a real server goes on to the login exchange.
            if (next != 1) return
            while (true) {
                val (id, payload) = readPacket(input)
                when (id) {
                    0x00 -> write(output, 0x00, ByteArrayOutputStream().also { writeString(it, statusJson()) }.toByteArray())
                    0x01 -> { write(output, 0x01, payload); return }
                    else -> return
                }
            }
        } catch (e: IOException) {
            // The client went away.
        }
    }

    private fun statusJson(): String {
        val s = status
        val sample = s.sample.mapIndexed { i, name ->
            """{"name":${quote(name)},"id":"00000000-0000-0000-0000-${i.toString().padStart(12, '0')}"}"""
        }
        // The protocol number is fixed here whatever the version name says, while a real server
        // reports the protocol of its own version.
        return """{"version":{"name":${quote(s.version)},"protocol":767},""" +
            """"players":{"max":${s.max},"online":${s.online},"sample":[${sample.joinToString(",")}]},""" +
            """"description":{"text":${quote(s.motd)}}}"""
    }

    override fun close() = socket.close()

    companion object {
        fun quote(text: String): String = buildString {
            append('"')
            for (c in text) when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }

        private fun readVarInt(input: InputStream): Int {
            var result = 0
            var shift = 0
            while (true) {
                val b = input.read()
                if (b < 0) throw EOFException()
                result = result or ((b and 0x7F) shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
                if (shift >= 35) throw IOException("VarInt too long")
            }
        }

        private fun writeVarInt(out: OutputStream, value: Int) {
            var v = value
            while (v and 0x7F.inv() != 0) {
                out.write((v and 0x7F) or 0x80)
                v = v ushr 7
            }
            out.write(v)
        }

        private fun writeString(out: OutputStream, text: String) {
            val bytes = text.toByteArray(Charsets.UTF_8)
            writeVarInt(out, bytes.size)
            out.write(bytes)
        }

        private fun readPacket(input: DataInputStream): Pair<Int, ByteArray> {
            val length = readVarInt(input)
            if (length !in 1..(1 shl 21)) throw IOException("Bad packet length $length")
            val data = ByteArray(length).also { input.readFully(it) }
            val stream = ByteArrayInputStream(data)
            return readVarInt(stream) to stream.readBytes()
        }

        private fun write(out: OutputStream, id: Int, body: ByteArray) {
            val content = ByteArrayOutputStream().also { writeVarInt(it, id); it.write(body) }.toByteArray()
            val frame = ByteArrayOutputStream().also { writeVarInt(it, content.size); it.write(content) }
            out.write(frame.toByteArray())
            out.flush()
        }
    }
}
