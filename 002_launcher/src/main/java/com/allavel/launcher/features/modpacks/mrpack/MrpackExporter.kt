package com.allavel.launcher.features.modpacks.mrpack

import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.net.prettyJson
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.InstanceFiles
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.modpacks.export.PackZip
import com.allavel.launcher.instances.Instance
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Locale
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Exports an instance to a real `.mrpack` an external launcher could import with integrity intact. Jars that
 * Modrinth knows by hash become `files[]` entries (real download url + hashes); anything unmatched goes into
 * `overrides/` so nothing is ever silently dropped.
 */
class MrpackExporter(internal val lookup: HashLookup) {

    internal val log = LoggerFactory.getLogger(MrpackExporter::class.java)

    suspend fun export(
        instance: Instance,
        gameDir: Path,
        selected: Collection<String>,
        meta: PackMeta,
        out: Path,
    ): ExportResult = withContext(Dispatchers.IO) {
        ExportTask(selected, this@MrpackExporter, instance, meta, out, gameDir).run()
    }

    companion object {
        /**
         * Map project sides onto the pack env. A client side of "unsupported" (server-only mods) is written as
         * required, the installable choice.
         */
        internal fun exportEnv(clientSide: String?, serverSide: String?) = MrpackEnv(
            client = sideToEnv(clientSide).let { if (it == "unsupported") "required" else it },
            server = sideToEnv(serverSide),
        )

        /**
         * Null or unrecognised sides fall back to required.
         */
        private fun sideToEnv(side: String?): String = when (side) {
            "optional" -> "optional"
            "unsupported" -> "unsupported"
            else -> "required"
        }

        /** Real index entries survive a re-import; everything else is inlined so nothing is lost. */
        suspend fun write(
            instance: Instance,
            meta: PackMeta,
            files: List<MrpackFile>,
            overrides: List<Pair<String, Path>>,
            out: Path,
        ) {
            val deps = buildMap {
                put("minecraft", instance.minecraftVersion)
                val key = instance.loader.mrpackKey
                val v = instance.loaderVersion
                // The loader entry is written only when both its mrpack key and version are known;
                // otherwise only minecraft is listed.
                if (key != null && v != null) put(key, Mrpack.packLoaderVersion(instance.loader, instance.minecraftVersion, v))
            }
            val index = MrpackIndex(
                formatVersion = 1,
                game = "minecraft",
                name = meta.name.ifBlank { instance.name },
                versionId = meta.version.ifBlank { "1.0.0" },
                summary = meta.summary?.takeIf { it.isNotBlank() },
                files = files,
                dependencies = deps,
            )
            val indexEntry = "modrinth.index.json" to prettyJson.encodeToString(MrpackIndex.serializer(), index)
            // Overrides keep their relative path under overrides/, e.g. "config/a.toml" becomes
            // "overrides/config/a.toml".
            val ovEntries = overrides.map { (rel, abs) -> "overrides/$rel" to abs }
            PackZip.write(out, listOf(indexEntry), ovEntries)
        }

        /** Top-level dirs never offered for export: worlds, personal data, regenerable caches and secrets. */
        val EXCLUDED_DIRS = InstanceFiles.WORLD_DIRS + InstanceFiles.PERSONAL_DIRS +
            InstanceFiles.REGENERABLE_DIRS + InstanceFiles.SECRET_DIRS

        /** Content dirs that [MrpackExporter.candidates] scans explicitly, so the extras pass skips them. */
        private val KNOWN_DIRS = setOf("mods", "resourcepacks", "shaderpacks", "config")

        /** Path prefixes whose files may become download entries instead of overrides. */
        internal val REFERABLE_DIRS = listOf("mods/", "resourcepacks/", "shaderpacks/")

        fun modrinthLookup(api: ModrinthClient): HashLookup = ModrinthHashLookup(api)
    }

    // --- IO ---

    /**
     * All content that could plausibly belong in a modpack: mods, top-level resource and shader pack zips and
     * config are pre-selected; disabled mods, other packs, options.txt/servers.dat and every other top-level dir
     * are listed pre-deselected. Excluded dirs and dot-dirs never show up.
     */
    fun candidates(gameDir: Path): List<ExportCandidate> {
        // A missing game dir yields no candidates, so the export carries no files or overrides.
        if (!Files.isDirectory(gameDir)) return emptyList()
        val out = mutableListOf<ExportCandidate>()

        fun add(file: Path, category: ExportCategory, selected: Boolean) {
            // Backslashes are normalised so Windows paths match the "mods/"-style prefixes and
            // become valid zip entry names.
            val rel = gameDir.relativize(file).toString().replace('\\', '/')
            // Unsafe relative paths are dropped without notice rather than offered for export.
            if (SafePaths.isSafeRelativePath(rel)) out.add(ExportCandidate(rel, Files.size(file), category, selected))
        }

        fun files(dir: String): List<Path> =
            gameDir.resolve(dir).takeIf { it.isDirectory() }?.let { d ->
                FileTrees.listFiles(d).map { d.resolve(it) }
            } ?: emptyList()

        // The canonical choices.
        for (f in files("mods").filter { it.parent == gameDir.resolve("mods") }) {
            if (f.name.endsWith(".jar")) {
                add(f, ExportCategory.MODS, true)
            } else if (f.name.endsWith(".jar.disabled")) {
                add(f, ExportCategory.MODS, false)
            }
        }
        for (f in files("resourcepacks")) {
            // Everything under resourcepacks is listed, but only top-level zips start selected.
            add(f, ExportCategory.RESOURCE_PACKS, f.parent == gameDir.resolve("resourcepacks") && f.name.endsWith(".zip"))
        }
        // Text files in shaderpacks are never listed.
        for (f in files("shaderpacks").filterNot { it.name.endsWith(".txt") }) {
            add(f, ExportCategory.SHADER_PACKS, f.parent == gameDir.resolve("shaderpacks") && f.name.endsWith(".zip"))
        }
        for (f in files("config")) add(f, ExportCategory.CONFIG, true)
        listOf("options.txt", "servers.dat")
            .map { gameDir.resolve(it) }
            .filter { it.isRegularFile() }
            .forEach { add(it, ExportCategory.CONFIG, false) }

        // Everything else found under the install — pre-deselected.
        for (top in Files.list(gameDir).use { it.toList() }.filter {
            // Excluded names are compared lowercased, while known dirs are compared by exact name.
            Files.isDirectory(it)
                && it.name.lowercase(Locale.ROOT) !in EXCLUDED_DIRS
                && it.name !in KNOWN_DIRS
                && !it.name.startsWith(".")
        }.sortedBy { it.name }) {
            for (f in files(top.name)) add(f, ExportCategory.OTHER, false)
        }

        return out
    }
}
