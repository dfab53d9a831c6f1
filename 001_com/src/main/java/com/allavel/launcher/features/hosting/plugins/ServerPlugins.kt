package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.Endpoints
import com.allavel.launcher.core.modrinth.ModrinthClient
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.features.hosting.cloud.CloudFileTooLargeException
import com.allavel.launcher.features.hosting.cloud.CloudServer
import com.allavel.launcher.features.hosting.mods.ServerRunningException
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Verwaltet die Plugins eines Servers: was installiert ist, woher es stammt, und
 * das Installieren/Umschalten/Entfernen/Updaten.
 *
 * Ein Plugin ist eine einzelne Jar unter `plugins/`, ein abgeschaltetes trägt den
 * Anhang `.disabled`. Alle Operationen laufen gegen einen [PluginFolder]: [local]
 * liefert den Ordner auf der Platte, [cloud] den eines Cloud-Servers.
 */
class ServerPlugins internal constructor(
    private val serverDir: (String) -> Path,
    private val downloader: Downloader,
    private val trash: Trash,
    val stores: List<PluginStore>,
    /** Modrinth versteht Datei-Prüfsummen — für die Rückführung unbekannter Jars. */
    private val modrinth: ModrinthClient?,
    /** Die Beta-Funktion; ohne sie bleiben Cloud-Ordner gesperrt. */
    private val isEnabled: () -> Boolean = { true },
    /** Welche Download-Adressen zugelassen sind. */
    private val allowedUrl: (String) -> Boolean = HangarPlugins.Companion::isAllowedDownload,
    /** Baut den Ordner eines Cloud-Servers; ohne ihn gibt es keinen Cloud-Zugang. */
    private val cloudFolder: ((CloudServer) -> CloudPluginFolder)? = null,
    /**
     * Ob ein lokaler Server gerade läuft; dann wird an ihm nichts geändert. Ohne Angabe
     * gilt keiner als laufend.
     */
    private val isRunning: (String) -> Boolean = { false },
    /** Woher eine zugelassene Adresse tatsächlich geladen wird (der Hangar-CDN der Einstellungen). */
    private val downloadUrl: (String) -> String = { it },
) {
    /** Das Plugin-Register einer Herkunft. */
    fun store(source: PluginSource): PluginStore = stores.first { it.source == source }

    /** Der lokale Ordner eines Servers. */
    fun local(serverId: String): PluginFolder = LocalPluginFolder(serverId, serverDir(serverId), trash)

    /**
     * Der Cloud-Ordner eines Servers.
     *
     * @throws IllegalStateException ohne konfigurierten Cloud-Zugang.
     */
    fun cloud(server: CloudServer): CloudPluginFolder {
        // Without a configured builder, no cloud folder can exist.
        val folder = cloudFolder
            ?: throw IllegalStateException("No Allavel Cloud access configured")
        return folder(server)
    }

    /** Cloud-Ordner nur mit eingeschalteter Beta-Funktion, lokale nur bei gestopptem Server. */
    private fun requireWritable(folder: PluginFolder) {
        if (folder is CloudPluginFolder && !isEnabled()) throw UserFacingException(UiText.of(PluginStrings.betaOff))
        if (folder is LocalPluginFolder && isRunning(folder.serverId)) throw ServerRunningException()
    }

    /**
     * Liest, was in `plugins/` liegt, samt Kopfdaten und Herkunft, sortiert. Ein
     * Cloud-Ordner liefert die Kopfdaten aller Jars in einem Zug.
     */
    suspend fun installed(folder: PluginFolder): List<InstalledPlugin> = withContext(Dispatchers.IO) {
        val origins = folder.origins.value.files
        val plugins = folder.jars()
        // A cloud folder fetches all headers in one batch, while other folders read each jar on
        // its own.
        val infos = (folder as? CloudPluginFolder)?.infos(plugins)
            ?: plugins.associateWith { folder.info(it) }
        plugins.map { plugin ->
            val info = infos[plugin]
            InstalledPlugin(
                plugin.fileName,
                plugin.enabled,
                info?.name,
                info?.version,
                origins[plugin.fileName],
            )
        }.sortedBy { it.fileName.lowercase() }
    }

    /**
     * Installiert eine Plugin-Fassung: nur sichere Jar-Dateinamen, zugelassene Adressen
     * und Releases mit Prüfsummen; geprüft heruntergeladen und abgelegt.
     *
     * @param replaces Dateiname einer abgelösten Fassung (Versions-Update), wird nach
     *   der Installation entfernt; ein Fehler dabei wird übergangen.
     */
    suspend fun install(folder: PluginFolder, release: PluginRelease, replaces: String? = null): Unit = withContext(Dispatchers.IO) {
        requireWritable(folder)
        if (!SafePaths.isSafeFileName(release.fileName) || !release.fileName.endsWith(".jar")) {
            throw UserFacingException(UiText.of(PluginStrings.badFile, release.fileName))
        }
        // The URL is cut to 200 characters for the message.
        if (!allowedUrl(release.url)) throw UserFacingException(UiText.of(PluginStrings.badUrl, release.url.take(200)))
        if (release.checksums.isEmpty()) throw UserFacingException(UiText.of(PluginStrings.noHash))
        release.size?.let {
            // A release without a size skips this check before download.
            if (it > folder.maxFileBytes) throw CloudFileTooLargeException(folder.maxFileBytes)
        }
        // Eine abgeschaltete Jar, die eingeschaltet genau diesen Namen trüge, wird nicht
        // überschrieben.
        val target = "plugins/${release.fileName}"
        // A disabled jar whose enabled name would equal the new file is not overwritten. The jar
        // being replaced is exempt, so an update of a disabled plugin to the same name still
        // passes.
        val disabled = folder.jars().any { !it.enabled && it.target(true) == target && it.fileName != replaces }
        if (disabled) throw UserFacingException(UiText.of(PluginStrings.existsDisabled, release.fileName))

        // Any leftover staging file of that name is deleted first, so the download never starts
        // from an earlier partial file.
        val file = Files.createDirectories(folder.staging).resolve(release.fileName).also(Files::deleteIfExists)
        downloader.download(DownloadRequest(downloadUrl(release.url), file, release.checksums, release.size))
        folder.put(file, release.fileName)
        // If the new file has the same name as the one it replaces, put has already overwritten
        // it, and removing it would delete the new jar.
        if (replaces != null && replaces != release.fileName) {
            // A failed removal is swallowed: the new version is already in place, and the old jar
            // simply stays.
            runCatching { remove(folder, replaces) }
        }
        // The origin is recorded only after put succeeds, so a failed download or check leaves no
        // origin entry behind.
        folder.origins.update { it.copy(files = it.files + (release.fileName to PluginOrigin(release.source, release.projectId, release.versionId, release.versionName))) }
    }

    /** Installiert auf der Platte des Servers und liefert den Zielpfad. */
    suspend fun install(serverId: String, release: PluginRelease, replaces: String? = null): Path {
        val folder = local(serverId)
        install(folder, release, replaces)
        // The path is built from the server directory and release name, not read back from the
        // folder.
        return serverDir(serverId).resolve("plugins").resolve(release.fileName)
    }

    /**
     * Schaltet ein Plugin an oder ab, indem die Datei umbenannt wird. Liegt am Zielnamen
     * schon eine Datei, gibt es eine Meldung, statt sie zu ersetzen.
     */
    suspend fun setEnabled(folder: PluginFolder, fileName: String, enabled: Boolean) = withContext(Dispatchers.IO) {
        requireWritable(folder)
        if (!SafePaths.isSafeFileName(fileName)) throw IllegalArgumentException("Bad plugin file name")
        val plugins = folder.jars()
        // Only a jar whose state differs from the requested one matches, so toggling to the
        // current state reports the plugin as missing.
        val current = plugins.firstOrNull { it.fileName == fileName && it.enabled != enabled }
            ?: throw UserFacingException(UiText.of(PluginStrings.missing, fileName))
        val target = current.target(enabled)
        // This refuses to overwrite an existing file at the new name, whether it is enabled or
        // disabled.
        if (plugins.any { it.path == target }) throw UserFacingException(UiText.of(PluginStrings.existsDisabled, target.substringAfterLast('/')))
        folder.move(current, target)
        // Die Herkunft folgt dem Namen, sonst gehört sie am neuen Namen niemandem mehr.
        val renamed = target.substringAfterLast('/')
        if (renamed != fileName) {
            // Without a recorded origin, the origins stay unchanged.
            folder.origins.update { origins -> origins.files[fileName]?.let { origins.copy(files = origins.files - fileName + (renamed to it)) } ?: origins }
        }
    }

    suspend fun setEnabled(serverId: String, fileName: String, enabled: Boolean) =
        setEnabled(local(serverId), fileName, enabled)

    suspend fun remove(serverId: String, fileName: String): Path? {
        return remove(local(serverId), fileName)
    }

    /** Entfernt ein Plugin in den Papierkorb und liefert dessen Ablage. */
    suspend fun remove(folder: PluginFolder, fileName: String): Path? = withContext(Dispatchers.IO) {
        requireWritable(folder)
        if (!SafePaths.isSafeFileName(fileName)) throw IllegalArgumentException("Bad plugin file name")
        val plugins = folder.jars()
        val target = plugins.firstOrNull { it.fileName == fileName }
            ?: throw UserFacingException(UiText.of(PluginStrings.missing, fileName))
        val trashed = folder.delete(target)
        // The origin is dropped only after the delete succeeds, so a failed delete keeps it.
        folder.origins.update { it.copy(files = it.files - fileName) }
        trashed
    }

    suspend fun checkUpdates(serverId: String, platform: PluginPlatform, minecraftVersion: String): List<PluginUpdate> =
        checkUpdates(local(serverId), platform, minecraftVersion)

    /**
     * Sucht für jedes Plugin mit bekannter Herkunft das aktuelle Release und meldet
     * abweichende Fassungen. Plugins *ohne* Herkunft werden über ihre SHA-1 bei Modrinth
     * zugeordnet; was sich nicht zuordnen lässt oder ohne Modrinth bleibt, fällt heraus.
     */
    suspend fun checkUpdates(
        folder: PluginFolder,
        platform: PluginPlatform,
        minecraftVersion: String,
    ): List<PluginUpdate> = withContext(Dispatchers.IO) {
        // Unlike the writing operations, this reads only, so a running local server is not
        // refused.
        if (folder is CloudPluginFolder && !isEnabled()) throw UserFacingException(UiText.of(PluginStrings.betaOff))
        val plugins = installed(folder)
        val resolved = if (modrinth == null) {
            emptyMap()
        } else {
            val jars = folder.jars().associateBy { it.fileName }
            // Keyed by SHA-1: two jars with identical content keep only the last file name, so
            // only that one gets resolved.
            val unknownHashes = plugins.filter { it.origin == null }
                .mapNotNull { plugin -> jars[plugin.fileName]?.let { jar -> folder.info(jar, true).sha1?.let { it to plugin.fileName } } }
                .toMap()
            // A failing hash lookup counts as no matches, so every plugin without an origin drops
            // out instead of failing the whole check.
            val versions = runCatching { modrinth.versionsByHashes(unknownHashes.keys) }.getOrDefault(emptyMap())
            versions.mapNotNull { (hash, version) -> unknownHashes[hash]?.let { it to PluginOrigin(PluginSource.MODRINTH, version.projectId, version.id, version.versionNumber) } }.toMap()
        }
        plugins.mapNotNull { plugin ->
            val origin = plugin.origin ?: resolved[plugin.fileName] ?: return@mapNotNull null
            // Ein einzelnes Plugin, das nicht mehr auftreibbar ist, fällt heraus, statt den
            // ganzen Abgleich abzubrechen.
            val release = runCatching { store(origin.source).latest(origin.projectId, platform, minecraftVersion) }.getOrNull() ?: return@mapNotNull null
            val different = when (origin.source) {
                // Modrinth releases are compared by version id, Hangar releases by version name.
                PluginSource.MODRINTH -> release.versionId != origin.versionId
                PluginSource.HANGAR -> release.versionName != origin.versionName
            }
            if (!different) return@mapNotNull null
            // The version shown falls back to the recorded version name when the jar's header has
            // none.
            PluginUpdate(plugin.fileName, plugin.version ?: origin.versionName, release)
        }
    }

    suspend fun applyUpdate(serverId: String, update: PluginUpdate) = applyUpdate(local(serverId), update)

    /**
     * Ersetzt das Jar durch die neue Fassung. Ist das Plugin abgeschaltet und trägt die
     * neue Fassung seinen Namen ohne `.disabled`, wird es zuerst eingeschaltet.
     */
    suspend fun applyUpdate(folder: PluginFolder, update: PluginUpdate) {
        val current = installed(folder).firstOrNull { it.fileName == update.fileName }
        // An entry that is not found counts as enabled, since only an explicit false marks it
        // disabled.
        val enabled = current?.enabled != false
        var replaces = update.fileName
        // Example: "Foo.jar.disabled" updated to "Foo.jar". It is enabled first, otherwise install
        // would refuse the new file because of the existing disabled twin.
        if (!enabled && update.release.fileName == update.fileName.removeSuffix(".disabled")) {
            setEnabled(folder, update.fileName, enabled = true)
            // After enabling, the old jar carries the release name, so install overwrites it in
            // place and skips the removal.
            replaces = update.release.fileName
        }
        install(folder, update.release, replaces = replaces)
    }

    companion object {
        /** Der geteilte Träger der App. */
        fun of(services: AppServices): ServerPlugins = services.feature(ServerPlugins::class) { ServerPlugins(
            services.hosting.local::serverDir, services.downloader, services.trash,
            stores = listOf(ModrinthPlugins(services.modrinth), HangarPlugins(services.http, services.endpoints.hangar)),
            modrinth = services.modrinth,
            isEnabled = { services.settings.current.isEnabled(BetaFeature.SERVER_PLUGINS) },
            cloudFolder = { server ->
                val serverId = server.uuid.ifEmpty { server.apiId }
                require(SafePaths.isSafeFileName(serverId)) { "Bad server id" }
                val hosting = services.hosting.cloud
                CloudPluginFolder(hosting, server,
                    services.paths.root.resolve("hosting").resolve("cloud-plugins").resolve(serverId),
                    services.paths.cache.resolve("cloud-plugins").resolve(serverId))
            },
            isRunning = { id -> services.hosting.local.runtime(id).state.value.isActive },
            downloadUrl = { url ->
                if (url.startsWith(Endpoints.DEFAULT_HANGAR_CDN + "/")) services.endpoints.hangarCdn + url.removePrefix(Endpoints.DEFAULT_HANGAR_CDN) else url
            },
        ) }
    }
}
