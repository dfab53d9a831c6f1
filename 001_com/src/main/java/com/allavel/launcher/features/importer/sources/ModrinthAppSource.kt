package com.allavel.launcher.features.importer.sources

import androidx.compose.runtime.internal.StabilityInferred

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.storage.SqliteReader
import com.allavel.launcher.features.importer.ExternalLauncher
import com.allavel.launcher.features.importer.ExternalSource
import com.allavel.launcher.features.importer.FoundInstance
import com.allavel.launcher.features.importer.ImporterStrings
import com.allavel.launcher.features.importer.JvmMemoryArgs
import com.allavel.launcher.features.importer.SourceExtras
import com.allavel.launcher.features.importer.SourceSupport
import com.allavel.launcher.features.importer.int
import com.allavel.launcher.features.importer.obj
import com.allavel.launcher.features.importer.readJsonObject
import com.allavel.launcher.features.importer.str
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.official.DetectionEnvironment
import com.allavel.launcher.i18n.UiText

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import kotlin.io.path.div
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import org.slf4j.LoggerFactory

/**
 * Modrinth App. Data root: `ModrinthApp` (or `com.modrinth.theseus`) under the OS data folder.
 * Database installs keep metadata in a SQLite `app.db`; legacy installs use a
 * `profile.json` per profile.
 */
@StabilityInferred(parameters = 0)
class ModrinthAppSource : ExternalSource {
    private val log = LoggerFactory.getLogger(ModrinthAppSource::class.java)
    override val launcher = ExternalLauncher.MODRINTH

    override fun defaultRoots(e: DetectionEnvironment): List<Path> {
        val base = when (e.os) {
            OsFamily.WINDOWS -> e.env("APPDATA")?.let { Paths.get(it) } ?: (e.home / "AppData/Roaming")
            OsFamily.MACOS -> e.home / "Library/Application Support"
            // A blank `XDG_DATA_HOME` is treated as unset.
            OsFamily.LINUX -> e.env("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }?.let { Paths.get(it) } ?: (e.home / ".local/share")
        }
        // Both the app folder and the reverse-DNS folder are offered as candidates.
        return listOf(base / "ModrinthApp", base / "com.modrinth.theseus")
    }

    /**
     * Either marker is enough, so both database and legacy installs are recognized.
     */
    override fun recognizes(root: Path): Boolean =
        root.resolve("app.db").isRegularFile() || root.resolve("profiles").isDirectory()

    /**
     * The accounts note is attached only to roots this source recognizes.
     */
    override fun extras(root: Path): SourceExtras =
        if (recognizes(root)) SourceExtras(
            notes = listOf(UiText.of(ImporterStrings.noteModrinthAccounts)),
        ) else SourceExtras()

    override fun scan(root: Path): List<FoundInstance> {
        // A single profile folder inside `profiles` may be handed over; scan the app root above it
        // and keep only the matching instance.
        if (root.parent?.name == "profiles" && !root.resolve("app.db").isRegularFile()) {
            // The folder above `profiles` is the app root, e.g. `.../ModrinthApp/profiles/Pack`
            // scans `.../ModrinthApp`. A path too short to have one yields nothing.
            val appRoot = root.parent.parent ?: return emptyList()
            // Paths are made absolute and normalized before comparing, so a relative or
            // `..`-bearing root still matches its instance's game directory.
            return scan(appRoot).filter { it.gameDir.toAbsolutePath().normalize() == root.toAbsolutePath().normalize() }
        }

        // Database installs are read from `app.db`; folders without a database row fall back to
        // the per-profile JSON below.
        val db = root.resolve("app.db")
        val fromDb = if (db.isRegularFile()) {
            // A database that cannot be read is logged and treated as absent, so every folder
            // falls back to its `profile.json`.
            runCatching { readDatabase(db) }.onFailure { log.warn("Could not read {}", db, it) }.getOrNull()
        } else null

        // A custom data folder from the database settings replaces the default `profiles` folder
        // when it exists on disk.
        val profiles = fromDb?.second ?: root.resolve("profiles")
        if (!profiles.isDirectory()) return emptyList()

        // Rows are matched to folders by folder name. If two rows share a path, the last one read
        // wins.
        val rows = fromDb?.first.orEmpty().associateBy { it.path }
        // The directory stream is closed after listing. Sorting by name keeps the result order
        // stable across scans.
        return Files.list(profiles).use { s ->
            s.filter { it.isDirectory() }.sorted(compareBy { it.name }).toList()
        }.map { dir -> found(dir, rows[dir.name] ?: legacyProfile(dir), db) }
    }

    private fun found(dir: Path, row: Row?, db: Path): FoundInstance {
        val loader = row?.let { loaderByName(it.loader) }
        // Stored arguments are rejoined into one string so memory flags can be split out from the
        // remaining JVM arguments.
        val args = JvmMemoryArgs.split(row?.args?.joinToString(" "))

        return FoundInstance(
            launcher = launcher,
            name = row?.name ?: dir.name,
            gameDir = dir,
            minecraftVersion = row?.mc,
            // A folder without any metadata is treated as a vanilla profile.
            loader = if (row == null) LoaderType.VANILLA else loader,
            loaderName = row?.loader,
            // Vanilla has no loader version, whatever the database field holds.
            loaderVersion = if (loader == null || loader == LoaderType.VANILLA) null else SourceSupport.loaderVersion(loader, row!!.mc, row.loaderVersion),
            modCount = SourceSupport.modCount(dir),
            minMemoryMb = args.minMb,
            maxMemoryMb = row?.maxMemory ?: args.maxMb,
            jvmArgs = args.rest.takeIf { it.isNotBlank() },
            icon = SourceSupport.pngOrNull(row?.icon?.let { runCatching { Paths.get(it) }.getOrNull() }),
            // With metadata and a database present, the database is recorded as the source file.
            source = if (row != null && db.isRegularFile()) db else dir,
            entry = dir.name,
        )
    }

    private data class Row(val path: String, val name: String?, val mc: String?, val loader: String?, val loaderVersion: String?, val icon: String?, val args: List<String>, val maxMemory: Int?)

    private fun readDatabase(db: Path): Pair<List<Row>, Path?> = SqliteReader.open(db).use { reader ->
        val tables = reader.tables()
        /**
         * Only the first settings row is consulted, and a blank `custom_dir` counts as unset.
         */
        val customRoot = tables["settings"]?.let { t ->
            (reader.rows(t).firstOrNull()?.get("custom_dir") as? String)?.takeIf { it.isNotBlank() }
        }
        val profiles = customRoot?.let { Paths.get(it).resolve("profiles") }?.takeIf { it.isDirectory() }

        // Instances take their game and loader versions from the applied content set.
        val instances = tables["instances"]
        val sets = tables["instance_content_sets"]
        /**
         * The newer layout needs both tables. If either is missing, the older `profiles` table is
         * read instead.
         */
        if (instances == null || sets == null) {
            // Otherwise fall back to the `profiles` table, one row per profile.
            val rows = tables["profiles"]?.let { t ->
                reader.rows(t).mapNotNull { r ->
                    val path = r["path"] as? String ?: return@mapNotNull null
                    // Integer columns arrive as `Long` and are narrowed to `Int` for the memory
                    // cap.
                    Row(
                        path,
                        r["name"] as? String,
                        r["game_version"] as? String,
                        r["mod_loader"] as? String,
                        r["mod_loader_version"] as? String,
                        r["icon_path"] as? String,
                        strings(SqliteReader.json(r["override_extra_launch_args"])),
                        (r["override_mc_memory_max"] as? Long)?.toInt(),
                    )
                }
            }.orEmpty()
            return rows to profiles
        }

        val setById = reader.rows(sets).associateBy { it["id"] as? String }
        // Per-instance launch overrides: extra arguments and the memory cap.
        val overrides = tables["instance_launch_overrides"]?.let { t ->
            reader.rows(t).associate {
                (it["instance_id"] as? String) to (SqliteReader.json(it["overrides"]) as? JsonObject)
            }
        }.orEmpty()

        /**
         * Instances without a string `path` cannot be matched to a folder and are dropped.
         */
        reader.rows(instances).mapNotNull { r ->
            val path = r["path"] as? String ?: return@mapNotNull null
            val set = setById[r["applied_content_set_id"] as? String]
            val override = overrides[r["id"] as? String]
            Row(
                path = path,
                name = r["name"] as? String,
                mc = set?.get("game_version") as? String,
                loader = set?.get("loader") as? String,
                loaderVersion = set?.get("loader_version") as? String,
                icon = r["icon_path"] as? String,
                args = strings(override?.get("extra_launch_args")),
                maxMemory = override?.obj("memory")?.int("maximum"),
            )
        } to profiles
    }

    private fun legacyProfile(dir: Path): Row? {
        val file = dir.resolve("profile.json")
            .takeIf { it.isRegularFile() } ?: return null
        // Any failure reading or parsing the file is treated as no metadata, so the folder is
        // imported as vanilla.
        val meta = runCatching { readJsonObject(file).obj("metadata") }.getOrNull() ?: return null
        return Row(
            path = dir.name,
            name = meta.str("name"),
            mc = meta.str("game_version"),
            loader = meta.str("loader"),
            // The loader version sits one level deeper in this format.
            loaderVersion = meta.obj("loader_version")?.str("id"),
            icon = meta.str("icon"),
            args = emptyList(),
            maxMemory = null,
        )
    }

    /** Launch arguments arrive as a JSON array of strings; blank entries are dropped. Anything else is no arguments. */
    private fun strings(element: JsonElement?): List<String> = (element as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.isNotBlank() } }
        ?: emptyList()
}
