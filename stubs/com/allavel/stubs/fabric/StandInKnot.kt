// Stand-in for the Fabric Loader and the Quilt Loader (not part of the launcher): the main classes of the loader jar
// that the loader meta stand-in (../FabricMetaApi.kt) packs and names in its launch profiles. Like Fabric's Knot, it
// logs the mods it loads (the jars in <gameDir>/mods and those of `-Dfabric.addMods`, by their fabric.mod.json), then
// starts the game; as Quilt's ([StandInQuiltKnot]), the mods of `-Dloader.addMods` and by quilt.mod.json as well.
package com.allavel.stubs.fabric

import com.allavel.stubs.game.StandInGame
import java.io.File
import java.util.zip.ZipFile

object StandInKnot {
    @JvmStatic
    fun main(args: Array<String>) = load(args, "fabric.addMods", listOf("fabric.mod.json"))

    internal fun load(args: Array<String>, addMods: String, metadata: List<String>) {
        val at = args.indexOf("--gameDir")
        val gameDir = File(if (at >= 0 && at + 1 < args.size) args[at + 1] else ".")
        val jars = File(gameDir, "mods").listFiles { f -> f.name.endsWith(".jar") }.orEmpty().sorted() +
            System.getProperty(addMods).orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }.map(::File)
        val mods = jars.mapNotNull { jar ->
            ZipFile(jar).use { zip -> metadata.firstNotNullOfOrNull(zip::getEntry)?.let { zip.getInputStream(it).readBytes().decodeToString() } }
        }.map { "${field(it, "id")} ${field(it, "version")}" }
        println("[main/INFO]: Loading ${mods.size} mods: ${mods.joinToString(", ")}")
        StandInGame.main(args)
    }

    private fun field(json: String, name: String): String =
        Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(json)?.groupValues?.get(1).orEmpty()
}

/** The Quilt Loader's stand-in: Quilt's mods by quilt.mod.json, Fabric's by fabric.mod.json, extra ones from `-Dloader.addMods`. */
object StandInQuiltKnot {
    @JvmStatic
    fun main(args: Array<String>) = StandInKnot.load(args, "loader.addMods", listOf("quilt.mod.json", "fabric.mod.json"))
}
