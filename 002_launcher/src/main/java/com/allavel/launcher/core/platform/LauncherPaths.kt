package com.allavel.launcher.core.platform

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Layout dei percorsi dati del launcher.
 */
class LauncherPaths(val root: Path) {

    /** Librerie risolte. */
    val libraries: Path = root.resolve("libraries")

    /** Cache degli asset. */
    val assets: Path = root.resolve("assets")

    /** Definizioni di versione e jar client. */
    val versions: Path = root.resolve("versions")

    /** Runtime Java gestiti. */
    val runtimes: Path = root.resolve("runtimes")

    /** Una directory per istanza. */
    val instances: Path = root.resolve("instances")

    /** Estrazioni delle librerie native, separate per istanza. */
    val natives: Path = root.resolve("natives")

    /** Icone personalizzate, una per istanza. */
    val icons: Path = root.resolve("icons")

    /** Cartella cestino. */
    val trash: Path = root.resolve("trash")

    /** Log. */
    val logs: Path = root.resolve("logs")

    /** Cache varie. */
    val cache: Path = root.resolve("cache")

    /** Temporanei. */
    val tmp: Path = root.resolve("tmp")

    /** Backup delle istanze. */
    val backups: Path = root.resolve("backups")

    /** Dati condivisi tra le istanze. */
    val shared: Path = root.resolve("shared")

    /** Elenco istanze persistito. */
    val instancesFile: Path = root.resolve("instances.json")

    /** Impostazioni utente persistite. */
    val settingsFile: Path = root.resolve("settings.json")

    /** Elenco account persistito. */
    val accountsFile: Path = root.resolve("accounts.json")

    fun instanceDir(id: String): Path = instances.resolve(id)
    fun versionDir(id: String): Path = versions.resolve(id)
    /**
     * Version files share the id as their name, e.g. "1.20.1" gives versions/1.20.1/1.20.1.json.
     */
    fun versionJson(id: String): Path = versionDir(id).resolve("$id.json")
    fun versionJar(id: String): Path = versionDir(id).resolve("$id.jar")
    fun nativesDir(instanceId: String): Path = natives.resolve(instanceId)
    fun customIcon(instanceId: String): Path = icons.resolve("$instanceId.png")

    /** Crea la struttura di cartelle se mancante e restituisce `this` per il chaining. */
    fun ensureCreated(): LauncherPaths {
        // createDirectories also makes parents and skips existing folders, so repeat calls are
        // harmless. It still throws if a path exists as a regular file. The backups and shared
        // folders are not in this list.
        listOf(root, libraries, assets, versions, runtimes, instances, natives, icons, trash, logs, cache, tmp)
            .forEach { Files.createDirectories(it) }
        return this
    }

    companion object {
        /**
         * Property di sistema che sovrascrive la root dati.
         */
        const val DATA_DIR_PROPERTY = "allavel.dataDir"

        /** Root dati: override da property di sistema, altrimenti default del SO. */
        fun defaultRoot(os: OsFamily = Platform.os): Path {
            // A blank value is ignored. A relative value is made absolute against the working
            // directory.
            System.getProperty(DATA_DIR_PROPERTY)
                ?.takeIf { it.isNotBlank() }
                ?.let { return Paths.get(it).toAbsolutePath() }
            return platformRoot(os)
        }

        /** Percorso standard per SO senza considerare l'override da property. */
        fun platformRoot(os: OsFamily = Platform.os): Path {
            val home = Paths.get(System.getProperty("user.home"))
            return when (os) {
                OsFamily.WINDOWS -> {
                    // Falls back to home/AppData/Roaming when APPDATA is unset.
                    val appData = System.getenv("APPDATA")
                    (appData?.let { Paths.get(it) } ?: home.resolve("AppData/Roaming"))
                        .resolve("AllavelLauncher")
                }
                OsFamily.MACOS -> home.resolve("Library/Application Support/AllavelLauncher")
                OsFamily.LINUX -> {
                    // An unset or blank XDG_DATA_HOME means ~/.local/share. On Linux the folder
                    // name is lowercase and hyphenated.
                    val xdg = System.getenv("XDG_DATA_HOME")
                    (xdg?.takeIf { it.isNotBlank() }?.let { Paths.get(it) } ?: home.resolve(".local/share"))
                        .resolve("allavel-launcher")
                }
            }
        }
    }
}
