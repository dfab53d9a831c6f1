package com.allavel.launcher.features.importer.sources

import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.importer.readJsonObject
import com.allavel.launcher.features.importer.str
import com.allavel.launcher.features.importer.SourceSupport
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.game.loaders.LoaderType

import java.nio.file.Path

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Helpers for official-launcher `versions/<id>/<id>.json` files: reading them and mapping
 * their libraries to a loader and game version.
 */
object VersionJsons {

    /** `group`/`artifact`/`version` out of a Maven coordinate, ignoring any trailing `@ext`. */
    private val COORD = Regex("""^([^:]+):([^:]+):([^:@]+)""")

    /** From a Maven path library (`<group>/<artifact>/<version>/<file>.jar`). */
    private val PATH = Regex("""^(.+)/([^/]+)/([^/]+)/[^/]+\.jar$""")

    // Maven group + artifact of each loader library, with the loader it identifies.
    private val LOADER_LIBS = listOf(
        Triple("net.fabricmc", "fabric-loader", LoaderType.FABRIC),
        Triple("org.quiltmc", "quilt-loader", LoaderType.QUILT),
        Triple("net.neoforged", "neoforge", LoaderType.NEOFORGE),
        Triple("net.minecraftforge", "forge", LoaderType.FORGE),
        Triple("net.minecraftforge", "fmlloader", LoaderType.FORGE),
    )

    /** Parses a library `name` (or Maven path) into Maven coordinate parts. */
    fun library(name: String): Triple<String, String, String>? {
        // A Maven path has no colon, so only the coordinate form can match here; the path form is
        // tried next.
        COORD.matchEntire(name.trim())?.let {
            return Triple(it.groupValues[1], it.groupValues[2], it.groupValues[3])
        }
        PATH.matchEntire(name.trim().removePrefix("/"))?.let {
            // Path directories become the dotted group, e.g.
            // "net/fabricmc/fabric-loader/0.15.0/fabric-loader-0.15.0.jar" gives ("net.fabricmc",
            // "fabric-loader", "0.15.0").
            val group = it.groupValues[1].replace('/', '.')
            return Triple(group, it.groupValues[2], it.groupValues[3])
        }
        return null
    }

    /**
     * Resolves a version id to a managed loader from its loader libraries, else to a parent
     * game version, else to plain vanilla.
     */
    fun parse(
        id: String,
        json: JsonObject?,
        mcHint: String? = null,
    ): OfficialProfilesSource.ParsedVersion? {
        // An id that parseVersionId recognises wins without looking at the JSON.
        OfficialProfilesSource.parseVersionId(id)?.let { return it }
        val libs = (json?.get("libraries") as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonObject)?.str("name") }
            .mapNotNull { library(it) }

        // Game version precedence: the hint, then inheritsFrom, then jar, then the id itself when
        // it is safe and starts with a digit, such as "1.20.1".
        val mc = mcHint
            ?: json?.str("inheritsFrom")
            ?: json?.str("jar")
            ?: id.takeIf { ModpackPlan.isSafeVersionId(it) && it.firstOrNull()?.isDigit() == true }

        // The first listed loader whose library is present wins.
        for ((group, art, loader) in LOADER_LIBS) {
            val lib = libs.firstOrNull { it.first == group && it.second == art }
                ?: continue
            // A loader library with no known game version yields an empty game version and no
            // loader, keeping the id.
            if (mc == null) return OfficialProfilesSource.ParsedVersion("", null, null, id)
            // Forge coordinates may carry a `-universal` or `-client` suffix; strip it before
            // the version lookup.
            val coord = if (loader == LoaderType.FORGE)
                // For example, "1.20.1-47.2.0-universal" becomes "1.20.1-47.2.0".
                lib.third.removeSuffix("-universal").removeSuffix("-client") else lib.third
            return OfficialProfilesSource.ParsedVersion(
                mc, loader, SourceSupport.loaderVersion(loader, mc, coord), loader.id
            )
        }
        // No known loader library: an inheritsFrom names the parent game version.
        json?.str("inheritsFrom")?.let { return OfficialProfilesSource.ParsedVersion(it, null, null, id) }
        // Null when nothing names a game version.
        return mc?.let { OfficialProfilesSource.ParsedVersion(it, LoaderType.VANILLA, null, null) }
    }

    /**
     * Reads `versions/<id>/<id>.json`, or returns null when [id] is not a safe file name, the
     * file is not readable, or it does not parse.
     */
    fun read(minecraftDir: Path, id: String): JsonObject? {
        if (!SafePaths.isSafeFileName(id)) return null
        val file = minecraftDir.resolve("versions").resolve(id).resolve("$id.json")
        if (!readableFile(file)) return null
        // Parse failures become null instead of propagating.
        return runCatching { readJsonObject(file) }.getOrNull()
    }
}
