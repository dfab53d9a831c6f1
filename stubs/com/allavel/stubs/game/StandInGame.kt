// Stand-in for the game (not part of the launcher): the main class that the mirror stand-in (../Mirror.kt) packs
// into the client jar it serves. Started by the launcher with the command it builds, it reads the usual game
// arguments, writes the log lines the launcher watches (LWJGL backend, sound engine / texture atlas = main menu)
// and runs until it is stopped. `-Dallavel.standin.crash=<description>` (an instance JVM argument) makes it crash
// the way the game does: a crash report in <gameDir>/crash-reports and exit code -1.
package com.allavel.stubs.game

import java.io.File
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.system.exitProcess

object StandInGame {
    @JvmStatic
    fun main(args: Array<String>) {
        val options = HashMap<String, String>()
        for (i in args.indices) if (args[i].startsWith("--") && i + 1 < args.size) options[args[i].removePrefix("--")] = args[i + 1]
        val gameDir = File(options["gameDir"] ?: ".")
        log("INFO", "Setting user: ${options["username"]}")
        log("INFO", "Stand-in game ${options["version"]} started (assets ${options["assetIndex"]}, game dir $gameDir)")
        log("INFO", "Backend library: LWJGL version 3.3.3-standin")
        System.getProperty("allavel.standin.crash")?.let { crash(gameDir, it) }
        log("INFO", "Sound engine started")
        log("INFO", "Created: 1024x512x4 minecraft:textures/atlas/blocks.png-atlas")
        while (true) Thread.sleep(1_000)
    }

    private fun crash(gameDir: File, description: String): Nothing {
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"))
        val report = File(gameDir, "crash-reports/crash-$stamp-client.txt")
        report.parentFile.mkdirs()
        report.writeText(
            "---- Minecraft Crash Report ----\n// Stand-in game\n\nTime: $stamp\nDescription: $description\n\n" +
                "java.lang.IllegalStateException: $description\n",
        )
        log("ERROR", "Preparing crash report with UUID 00000000-0000-0000-0000-000000000000")
        println("#@!@# Game crashed! Crash report saved to: #@!@# ${report.absolutePath}")
        System.out.flush()
        exitProcess(-1)
    }

    private fun log(level: String, message: String) {
        println("[${LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))}] [Render thread/$level]: $message")
        System.out.flush()
    }
}
