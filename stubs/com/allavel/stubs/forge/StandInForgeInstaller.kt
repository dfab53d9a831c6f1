// Stand-in for the Forge and NeoForge installers (not part of the launcher): the main class of the installer jars that
// the Forge maven stand-in (../ForgeMaven.kt) packs. Run as a real one is (`java -jar <installer> --installClient
// <launcher folder>`), it reads its own install_profile.json, checks that the folder is a launcher folder that holds
// the game version it installs for, then writes the loader's version JSON (the jar's `json` entry) to
// versions/<id>/<id>.json and the libraries the jar holds under maven/ to libraries/.
package com.allavel.stubs.forge

import java.io.File
import java.util.zip.ZipFile
import kotlin.system.exitProcess

object StandInForgeInstaller {
    @JvmStatic
    fun main(args: Array<String>) {
        val at = args.indexOf("--installClient")
        val dir = File(args.getOrNull(at + 1)?.takeIf { at >= 0 } ?: fail("Usage: --installClient <launcher folder>"))
        ZipFile(File(StandInForgeInstaller::class.java.protectionDomain.codeSource.location.toURI())).use { jar ->
            fun bytes(name: String) = jar.getInputStream(jar.getEntry(name) ?: fail("The installer has no $name")).readBytes()
            val profile = bytes("install_profile.json").decodeToString()
            val id = field(profile, "version")
            val game = field(profile, "minecraft")
            println("Installing ${field(profile, "profile")} $id for Minecraft $game into $dir")
            if (!File(dir, "launcher_profiles.json").isFile) fail("There is no launcher profile in $dir")
            if (!File(dir, "versions/$game/$game.jar").isFile) fail("Minecraft $game is not installed in $dir")
            for (entry in jar.entries().asSequence().filter { !it.isDirectory && it.name.startsWith("maven/") }) {
                val target = File(dir, "libraries/" + entry.name.removePrefix("maven/"))
                target.parentFile.mkdirs()
                target.writeBytes(bytes(entry.name))
                println("  Extracted ${entry.name.removePrefix("maven/")}")
            }
            File(dir, "versions/$id").mkdirs()
            File(dir, "versions/$id/$id.json").writeBytes(bytes(field(profile, "json").trimStart('/')))
            println("Successfully installed client profile $id")
        }
    }

    private fun field(json: String, name: String): String =
        Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1) ?: fail("install_profile.json has no $name")

    private fun fail(message: String): Nothing {
        println(message)
        exitProcess(1)
    }
}
