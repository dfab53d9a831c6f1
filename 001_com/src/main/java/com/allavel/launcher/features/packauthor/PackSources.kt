package com.allavel.launcher.features.packauthor

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.serverpacks.ModSide
import com.allavel.launcher.features.serverpacks.PackMod
import com.allavel.launcher.instances.Instance
import java.math.BigInteger
import java.nio.file.Path

/**
 * The authoring state of the pack on each instance: the side marked for each mod, the release
 * version, and the most recent builds. Keyed by instance.
 */
class PackSources(root: Path) {
    private val store = JsonFileStore(
        root.resolve("sources.json"),
        PackSourceFile.serializer(),
        default = { PackSourceFile() },
    )

    /**
     * An unknown instance gets an empty default source that is not written to the store.
     */
    fun source(instanceId: String): PackSource =
        store.value.sources.firstOrNull { it.instanceId == instanceId } ?: PackSource(instanceId)

    private fun update(instanceId: String, transform: (PackSource) -> PackSource): PackSourceFile =
        store.update { f ->
            val current = f.sources.firstOrNull { it.instanceId == instanceId } ?: PackSource(instanceId)
            val next = transform(current)
            // Removing the old entry and appending the new one moves this instance's source to the
            // end of the list and collapses duplicate ids into one.
            f.copy(sources = f.sources.filterNot { it.instanceId == instanceId } + next)
        }

    /** Sets (or clears with null) the side of one mod, by its content-set key. */
    fun mark(instanceId: String, key: String, side: PackSide?): PackSourceFile =
        update(instanceId) { s ->
            s.copy(sides = if (side == null) s.sides - key else s.sides + (key to side))
        }

    /**
     * The version is trimmed but not checked here. isValidVersion does the check.
     */
    fun setVersion(instanceId: String, version: String): PackSourceFile =
        update(instanceId) { it.copy(version = version.trim()) }

    /** Appends a frozen release and bumps the current version to the next patch suggestion. */
    fun recordBuild(instanceId: String, build: PackBuild): PackSourceFile =
        update(instanceId) { s ->
            s.copy(
                version = nextVersion(build.version),
                builds = (s.builds + build).takeLast(KEEP),
            )
        }

    /** The marks of the given mods as `mods/<file>` -> side, for marked mods only. */
    fun serverMarks(instanceId: String, mods: List<ContentFile>): Map<String, ModSide> {
        val marks = source(instanceId).sides
        // With no marks, the mods are not scanned at all.
        if (marks.isEmpty()) return emptyMap()
        return mods
            .mapNotNull { f ->
                marks[keyOf(f)]?.let { side ->
                    "mods/${f.fileName}" to if (side == PackSide.CLIENT) ModSide.CLIENT_ONLY else ModSide.SERVER
                }
            }
            .toMap()
    }

    fun forget(instanceId: String): PackSourceFile =
        store.update { f -> f.copy(sources = f.sources.filterNot { it.instanceId == instanceId }) }

    companion object {
        /**
         * Only the newest KEEP builds are kept, and recordBuild drops older ones.
         */
        const val KEEP = 20

        /** Key of a mod: its Modrinth project, else its CurseForge project, else its lowercase base name. */
        fun keyOf(f: ContentFile): String =
            projectOf(f)
                ?: "file:${f.baseName.lowercase()}"

        /** Upstream project id of a mod, or null if it has none. */
        fun projectOf(f: ContentFile): String? =
            f.match?.let { "MODRINTH:${it.projectId}" }
                ?: f.curseforge?.let { "CURSEFORGE:${it.projectId}" }

        /** The authoring merge: detected mods (path + auto rule) joined with the source's marks and the on-disk entries. */
        fun mods(source: PackSource, detected: List<PackMod>, content: List<ContentFile>): List<SourceMod> {
            // Disabled mods and non-mod content are left out, so detected mods matching them fall
            // back to the path key.
            val byPath = content
                .filter { it.kind == ContentKind.MODS && it.enabled }
                .associateBy { "mods/${it.fileName}" }
            return detected
                .map { m ->
                    val entry = byPath[m.path]
                    // A mod with no enabled on-disk entry is keyed by its lowercased file name, so
                    // "mods/Foo.jar" becomes "file:foo.jar".
                    val key = entry?.let(::keyOf) ?: "file:${m.path.substringAfter('/').lowercase()}"
                    // The name prefers a non-blank Modrinth title, then a non-blank CurseForge
                    // title, then the detected name.
                    SourceMod(
                        path = m.path,
                        key = key,
                        title = entry?.match?.title?.takeIf { it.isNotBlank() }
                            ?: entry?.curseforge?.title?.takeIf { it.isNotBlank() }
                            ?: m.name,
                        project = entry?.let(::projectOf),
                        sha1 = entry?.sha1,
                        detected = m.side,
                        reason = m.reason,
                        mark = source.sides[key],
                    )
                }
                .sortedBy { it.title.lowercase() }
        }

        /** Suggested next version: bump the last numeric segment (`1.4.0` → `1.4.1`). */
        fun nextVersion(v: String): String {
            val trimmed = v.trim()
            // A blank version restarts the suggestion at 1.0.0.
            if (trimmed.isEmpty()) return "1.0.0"
            // A version with no trailing digits gets ".1" appended, so "beta" becomes "beta.1".
            val m = TRAILING_NUMBER.find(trimmed) ?: return "$trimmed.1"
            // BigInteger means a long digit run cannot overflow. For example, "1.4.9" becomes
            // "1.4.10" and "2.0-rc1" becomes "2.0-rc2".
            val n = m.groupValues[1].toBigInteger() + BigInteger.ONE
            return trimmed.substring(0, m.range.first) + n
        }

        private val TRAILING_NUMBER = Regex("(\\d+)$")
        /**
         * The first character must be alphanumeric and the whole string 1 to 48 characters long.
         * It can contain no '/' and cannot start with '.'.
         */
        private val SAFE_VERSION = Regex("^[0-9A-Za-z][0-9A-Za-z._+-]{0,47}$")

        /** A release version safe to use in a path segment and a file name. */
        fun isValidVersion(v: String): Boolean = v.trim().matches(SAFE_VERSION)

        /** A filesystem-safe base name from a pack name (spaces become dashes, other unsafe characters are dropped). */
        fun fileBase(name: String): String =
            name.replace(Regex("[^A-Za-z0-9._ -]+"), "").trim().replace(' ', '-').ifBlank { "pack" }

        /**
         * Freezes an instance's CURRENT state as a [PackBuild]: every enabled, hashable content
         * entry (with its sha1), plus, when [configs] is true, the pack's config/defaultconfigs
         * files hashed from disk.
         */
        fun snapshot(
            instance: Instance,
            version: String,
            gameDir: Path,
            content: List<ContentFile>,
            clientMods: Set<String>,
            at: Long,
            configs: Boolean,
        ): PackBuild {
            // Entries without a sha1 are dropped here, so the `!!` below never throws.
            val files = content
                .filter { it.enabled && it.sha1 != null }
                .filter { it.kind != ContentKind.MODS || "mods/${it.fileName}" in clientMods } // mods only if listed in clientMods
                .map { f ->
                    PackEntry(
                        path = "${f.kind.folder}/${f.fileName}",
                        sha1 = f.sha1!!,
                        project = projectOf(f),
                        title = f.match?.title ?: f.curseforge?.title,
                    )
                }
            // When configs is false, nothing is read from disk.
            val configFiles = if (!configs) emptyList() else
                listOf("config", "defaultconfigs").flatMap { dir ->
                    FileTrees.listFiles(gameDir.resolve(dir)).map { rel ->
                        PackEntry(
                            path = "$dir/$rel",
                            sha1 = Hashing.hashFile(gameDir.resolve(dir).resolve(rel), "SHA-1"),
                        )
                    }
                }
            return PackBuild(
                version = version,
                at = at,
                minecraft = instance.minecraftVersion,
                loader = instance.loader.id,
                loaderVersion = instance.loaderVersion,
                files = files + configFiles,
            )
        }
    }
}
