// Stand-in for Forge's and NeoForge's mod loader (not part of the launcher): the main class that the stand-in
// installer (StandInForgeInstaller.kt) names in the version JSON it installs, in the loader library it extracts. Like
// FML it finds the mods in <gameDir>/mods by their descriptor (Forge, `--launchTarget forgeclient`: META-INF/mods.toml;
// NeoForge: META-INF/neoforge.mods.toml, else mods.toml), logs the mods it loads, then starts the game.
package com.allavel.stubs.forge

import com.allavel.stubs.game.StandInGame
import java.io.File
import java.util.zip.ZipFile

object StandInFml {
    @JvmStatic
    fun main(args: Array<String>) {
        fun option(name: String) = args.indexOf("--$name").takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
        val descriptors = if (option("launchTarget") == "forgeclient") listOf("META-INF/mods.toml")
            else listOf("META-INF/neoforge.mods.toml", "META-INF/mods.toml")
        val jars = File(option("gameDir") ?: ".", "mods").listFiles { f -> f.name.endsWith(".jar") }.orEmpty().sorted()
        val mods = jars.flatMap { jar ->
            val toml = ZipFile(jar).use { zip ->
                descriptors.firstNotNullOfOrNull { zip.getEntry(it) }?.let { zip.getInputStream(it).readBytes().decodeToString() }
            }
            toml?.split("[[mods]]")?.drop(1)?.map { "${value(it, "modId")} ${value(it, "version")}" }.orEmpty()
        }
        println("[main/INFO]: Loading ${mods.size} mods: ${mods.joinToString(", ")}")
        StandInGame.main(args)
    }

    private fun value(toml: String, key: String): String =
        Regex("(?m)^\\s*$key\\s*=\\s*\"([^\"]*)\"").find(toml)?.groupValues?.get(1).orEmpty()
}
