package com.allavel.launcher.features.importer.sources

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.importer.ExternalLauncher
import com.allavel.launcher.features.importer.ExternalSource
import com.allavel.launcher.features.importer.FoundInstance
import com.allavel.launcher.features.importer.FoundSettings
import com.allavel.launcher.features.importer.ImporterStrings
import com.allavel.launcher.features.importer.JvmMemoryArgs
import com.allavel.launcher.features.importer.SourceExtras
import com.allavel.launcher.features.importer.SourceSupport
import com.allavel.launcher.game.official.DetectionEnvironment
import com.allavel.launcher.i18n.UiText
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties
import kotlin.io.path.name

/**
 * **TLauncher** keeps its game data in the shared `minecraft` folder. This source
 * detects that folder and gathers what TLauncher adds on top of it.
 *
 * Detection: the folder holds a `TlauncherProfiles.json`. The gather reads from two
 * levels:
 *
 * - The container's sibling dirs: `.tlauncher/tlauncher-2.0.properties`, whose
 *   `minecraft.gamedir` points at the container and which also carries the global
 *   config (memory, JVM args, last version).
 * - The container itself: **`TlauncherProfiles.json`**, read for the accounts.
 *   The container's `launcher_profiles.json` is not read here.
 */
class TLauncherSource : ExternalSource {
    override val launcher: ExternalLauncher = ExternalLauncher.TLAUNCHER

    /** Marca del contenedor: el `TlauncherProfiles.json` en la raíz. */
    override fun recognizes(root: Path): Boolean = Files.isRegularFile(root.resolve(PROFILES))

    /**
     * An unparseable `minecraft.gamedir` (Paths.get throwing) is dropped, and the shared folders
     * are still offered.
     */
    override fun defaultRoots(e: DetectionEnvironment): List<Path> {
        // Primero el gamedir configurado en TLauncher; luego las carpetas compartidas.
        val configured =
            settingsFiles(e)
                .firstNotNullOfOrNull { props -> properties(props)?.getProperty("minecraft.gamedir")?.takeIf { it.isNotBlank() } }
                ?.let { p -> runCatching { Paths.get(p) }.getOrNull() }
        // distinct keeps the first occurrence, so the configured gamedir stays ahead of a shared
        // folder that repeats it.
        return (listOfNotNull(configured) + minecraftDirs(e)).distinct()
    }

    override fun scan(root: Path): List<FoundInstance> {
        // Anclaje obligatorio: sin el JSON del contenedor no se escanea nada.
        if (!recognizes(root)) return emptyList()
        val versions = root.resolve("versions")
        if (!versions.isDir()) return emptyList()
        // The stream from Files.list holds an open directory handle, so it is closed before
        // filtering. Sorting by folder name keeps the instance order stable between scans.
        return Files.list(versions)
            .use { s -> s.filter { it.isDir() }.sorted(compareBy<Path> { it.name }).toList() }
            // Una carpeta sin archivos de juego tampoco es instancia aislable.
            .filter { dir -> listOf("mods", "saves", "config", "resourcepacks").any { dir.resolve(it).isDir() } }
            .map { dir ->
                val v = VersionJsons.parse(dir.name, VersionJsons.read(root, dir.name))
                // Nombre del loader si lo hay; si no, el nombre de la carpeta de
                // versión. La versión de MC es opcional.
                FoundInstance(
                    launcher = launcher,
                    name = dir.name,
                    source = dir,
                    minecraftVersion = v?.mc?.takeIf { it.isNotEmpty() },
                    loader = v?.loader,
                    loaderName = v?.loaderName ?: dir.name,
                    loaderVersion = v?.loaderVersion,
                    modCount = SourceSupport.modCount(dir),
                    gameDir = dir,
                    include = MINECRAFT_USER_CONTENT,
                )
            }
    }

    override fun extras(root: Path): SourceExtras {
        // Same anchor as scan, so a folder without `TlauncherProfiles.json` contributes no
        // accounts, settings or notes.
        if (!recognizes(root)) return SourceExtras()
        // Los settings de la config GLOBAL de TLauncher (hermana de la carpeta
        // compartida): primero `.tlauncher`, luego `tlauncher`.
        val cfg =
            listOf(root.resolveSibling(".tlauncher"), root.resolveSibling("tlauncher"))
                .map { it.resolve(SETTINGS) }
                .firstNotNullOfOrNull { properties(it) }
        // maxMb takes `minecraft.memory.ram2` when that key exists, even if its value is invalid.
        // In that case `minecraft.memory` is not tried and the -Xmx from the args is used. For
        // example, "2048" gives 2048, while "128" or "abc" falls back to args.maxMb. The result is
        // null when no field was filled.
        val fromProps =
            cfg?.let { p ->
                // JVM args: memoria aparte, el resto va a jvmArgs.
                val args = JvmMemoryArgs.split(p.getProperty("minecraft.javaargs"))
                // ram2 manda (MB); si falta, `minecraft.memory`. Fuera de rango se
                // usa el -Xmx de los args.
                FoundSettings(
                    minMemoryMb = args.minMb,
                    maxMemoryMb = (p.getProperty("minecraft.memory.ram2") ?: p.getProperty("minecraft.memory"))
                        ?.trim()?.toIntOrNull()
                        ?.takeIf { it in 256..262_144 } ?: args.maxMb,
                    jvmArgs = args.rest.ifBlank { null },
                    // NO se copia la resolución.
                ).takeUnless { it.isEmpty }
            }
        // Accounts come from the container's profiles JSON, not from the properties file.
        return SourceExtras(
            accounts = AccountFiles.tlauncher(root.resolve(PROFILES)),
            settings = fromProps,
            notes =
                listOf(
                    UiText.of(ImporterStrings.noteSharedFolder, launcher.displayName),
                ),
        )
    }

    companion object {
        /** Archivo de perfiles de TLauncher, anclado al contenedor. */
        const val PROFILES = "TlauncherProfiles.json"
        private const val SETTINGS = "tlauncher-2.0.properties"

        /** La config GLOBAL de TLauncher según el SO. */
        private fun settingsFiles(e: DetectionEnvironment): List<Path> =
            when (e.os) {
                OsFamily.WINDOWS -> listOf(appData(e).resolve(".tlauncher/$SETTINGS"))
                // The order matters: the first file with a non-blank gamedir decides which root
                // comes first.
                OsFamily.MACOS ->
                    listOf(
                        e.home.resolve("Library/Application Support/tlauncher/$SETTINGS"),
                        e.home.resolve(".tlauncher/$SETTINGS"),
                    )
                OsFamily.LINUX -> listOf(e.home.resolve(".tlauncher/$SETTINGS"))
            }

        /** Properties de un archivo; null si no es legible/válido o pasa de 1 MiB. */
        private fun properties(file: Path): Properties? {
            // Files above 1 MiB (1,048,576 bytes) are not read at all.
            if (!readableFile(file, 1_048_576L)) return null
            // A malformed escape makes load throw; that is caught and reported as null, like an
            // unreadable file.
            return runCatching { Properties().apply { Files.newBufferedReader(file).use { load(it) } } }.getOrNull()
        }

        /**
         * Última versión de MC usada por TLauncher (`login.version.game`, en el
         * properties GLOBAL del contenedor); un valor que no sea nombre de archivo
         * seguro se descarta. Primera candidata válida gana; si no hay, lista vacía.
         */
        fun lastVersion(root: Path): List<String> {
            val v =
                listOf(root.resolveSibling(".tlauncher"), root.resolveSibling("tlauncher"))
                    .firstNotNullOfOrNull {
                        // The first settings file that yields a safe version wins. A `.tlauncher`
                        // file without a usable value falls through to `tlauncher`.
                        properties(it.resolve(SETTINGS))
                            ?.getProperty("login.version.game")
                            ?.trim()
                            ?.takeIf { value -> SafePaths.isSafeFileName(value) }
                    }
            return listOfNotNull(v)
        }
    }
}
