// Stand-in for the Fabric Loader (not part of the launcher): the main class of the loader jar that the Fabric meta
// stand-in (../FabricMetaApi.kt) packs and names in its launch profiles. Like Fabric's Knot, it logs the mods it
// loads (the jars in <gameDir>/mods and those of `-Dfabric.addMods`, by their fabric.mod.json), then starts the game.
package com.allavel.stubs.fabric

import com.allavel.stubs.game.StandInGame
import java.io.File
import java.util.zip.ZipFile

object StandInKnot {
    @JvmStatic
    fun main(args: Array<String>) {
        val at = args.indexOf("--gameDir")
        val gameDir = File(if (at >= 0 && at + 1 < args.size) args[at + 1] else ".")
        val jars = File(gameDir, "mods").listFiles { f -> f.name.endsWith(".jar") }.orEmpty().sorted() +
            System.getProperty("fabric.addMods").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }.map(::File)
        val mods = jars.mapNotNull { jar ->
            ZipFile(jar).use { zip -> zip.getEntry("fabric.mod.json")?.let { zip.getInputStream(it).readBytes().decodeToString() } }
        }.map { "${field(it, "id")} ${field(it, "version")}" }
        println("[main/INFO]: Loading ${mods.size} mods: ${mods.joinToString(", ")}")
        StandInGame.main(args)
    }

    private fun field(json: String, name: String): String =
        Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1).orEmpty()
}
