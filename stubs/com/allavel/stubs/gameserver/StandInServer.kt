// Stand-in for a Minecraft game server (not part of the launcher): the main class of the server jar that the MCJars
// stand-in (../McJars.kt) builds and the mirror serves. Started by the launcher in the server's folder, it refuses to
// run until eula.txt says eula=true (as the real server does), reads server.properties, answers the status ping on
// its port (StatusResponder), writes the log lines the launcher watches ("Done (...)! For help") and reads console
// commands from stdin: `list`, `say`, `save-all`, `whitelist add|remove`, `op`, `deop` (kept in whitelist.json and
// ops.json, read at start and written on each change; a player's uuid is the offline one when online-mode is off,
// else the one usercache.json names), `stop`; anything else is an unknown command.
package com.allavel.stubs.gameserver

import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Properties
import kotlin.system.exitProcess

object StandInServer {
    @JvmStatic
    fun main(args: Array<String>) {
        val started = System.nanoTime()
        val version = StandInServer::class.java.`package`?.implementationVersion ?: "unknown"
        log("INFO", "Starting minecraft server version $version")
        val eula = File("eula.txt")
        if (!eula.isFile || eula.readLines().none { it.trim().replace(" ", "").equals("eula=true", ignoreCase = true) }) {
            if (!eula.isFile) eula.writeText("#By changing the setting below to TRUE you are indicating your agreement to our EULA.\neula=false\n")
            log("INFO", "You need to agree to the EULA in order to run the server. Go to eula.txt for more info.")
            exitProcess(0)
        }
        val props = Properties()
        File("server.properties").takeIf { it.isFile }?.reader()?.use { props.load(it) }
        val port = props.getProperty("server-port")?.trim()?.toIntOrNull() ?: 25565
        val max = props.getProperty("max-players")?.trim()?.toIntOrNull() ?: 20
        val motd = props.getProperty("motd") ?: "A Minecraft Server"
        log("INFO", "Starting Minecraft server on *:$port")
        val responder = try {
            StatusResponder(port).also { it.status = StatusResponder.Status(version, motd, 0, max) }
        } catch (e: java.io.IOException) {
            log("WARN", "**** FAILED TO BIND TO PORT!")
            log("WARN", "The exception was: $e")
            exitProcess(1)
        }
        val whitelist = PlayerList(File("whitelist.json"), op = false)
        val ops = PlayerList(File("ops.json"), op = true)
        val online = props.getProperty("online-mode")?.trim() != "false"
        log("INFO", "Done (%.3fs)! For help, type \"help\"".format((System.nanoTime() - started) / 1e9))
        val console = System.`in`.bufferedReader()
        while (true) {
            val line = console.readLine()?.trim() ?: break
            val command = line.substringBefore(' ')
            when (command) {
                "" -> {}
                "list" -> log("INFO", "There are 0 of a max of $max players online: ")
                "say" -> log("INFO", "[Server] ${line.substringAfter(' ', "")}")
                "save-all" -> { log("INFO", "Saving the game (this may take a moment!)"); log("INFO", "Saved the game") }
                "whitelist", "op", "deop" -> {
                    val args = line.split(' ').filter { it.isNotEmpty() }.drop(1)
                    val (list, add, name) = if (command == "whitelist") Triple(whitelist, args.getOrNull(0) == "add", args.getOrNull(1)) else Triple(ops, command == "op", args.getOrNull(0))
                    log("INFO", when {
                        name == null || (command == "whitelist" && args[0] != "add" && args[0] != "remove") -> "Unknown or incomplete command, see below for error"
                        !add -> if (list.remove(name)) (if (list.op) "Made $name no longer a server operator" else "Removed $name from the whitelist")
                            else (if (list.op) "Nothing changed. The player is not an operator" else "Player is not whitelisted")
                        else -> when (val uuid = uuidOf(name, online)) {
                            null -> "That player does not exist"
                            else -> if (list.add(name, uuid)) (if (list.op) "Made $name a server operator" else "Added $name to the whitelist")
                                else (if (list.op) "Nothing changed. The player already is an operator" else "Player is already whitelisted")
                        }
                    })
                }
                "stop" -> break
                else -> log("INFO", "Unknown or incomplete command, see below for error")
            }
        }
        log("INFO", "Stopping the server")
        log("INFO", "Stopping server")
        log("INFO", "Saving worlds")
        responder.close()
        exitProcess(0)
    }

    /** A player list file: its entries (name, uuid, JSON text) as read at start, written back whole on each change. */
    private class PlayerList(val file: File, val op: Boolean) {
        val entries = file.takeIf { it.isFile }?.readText()?.let { text -> Regex("\\{[^{}]*\\}").findAll(text).map { it.value }.toList() }.orEmpty()
            .mapNotNull { e -> field(e, "name")?.let { Triple(it, field(e, "uuid"), e) } }.toMutableList()

        fun add(name: String, uuid: String): Boolean {
            if (entries.any { it.second == uuid || it.first.equals(name, true) }) return false
            val level = if (op) ", \"level\": 4, \"bypassesPlayerLimit\": false" else ""
            entries += Triple(name, uuid, "{\"uuid\": \"$uuid\", \"name\": \"$name\"$level}")
            return true.also { write() }
        }

        fun remove(name: String): Boolean = entries.removeIf { it.first.equals(name, true) }.also { if (it) write() }

        private fun write() = file.writeText(entries.joinToString(",\n  ", "[\n  ", "\n]\n") { it.third })
    }

    private fun field(json: String, key: String): String? = Regex("\"$key\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1)

    /** Offline servers name players by their offline uuid; online ones only by the uuids their usercache.json holds. */
    private fun uuidOf(name: String, online: Boolean): String? = when {
        !Regex("[A-Za-z0-9_]{1,16}").matches(name) -> null
        !online -> java.util.UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()).toString()
        else -> File("usercache.json").takeIf { it.isFile }?.readText()?.let { text ->
            Regex("\\{[^{}]*\\}").findAll(text).map { it.value }.firstOrNull { field(it, "name").equals(name, true) }?.let { field(it, "uuid") }
        }
    }

    private fun log(level: String, message: String) {
        println("[${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))}] [Server thread/$level]: $message")
        System.out.flush()
    }
}
