// Stand-in for a Minecraft game server (not part of the launcher): the main class of the server jar that the MCJars
// stand-in (../McJars.kt) builds and the mirror serves. Started by the launcher in the server's folder, it refuses to
// run until eula.txt says eula=true (as the real server does), reads server.properties, answers the status ping on
// its port (StatusResponder), writes the log lines the launcher watches ("Done (...)! For help") and reads console
// commands from stdin: `list`, `say`, `save-all`, `stop`; anything else is an unknown command.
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

    private fun log(level: String, message: String) {
        println("[${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))}] [Server thread/$level]: $message")
        System.out.flush()
    }
}
