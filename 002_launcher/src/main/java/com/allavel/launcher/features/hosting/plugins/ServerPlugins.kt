package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.core.AppServices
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
 * Fachada de plugins de servidor: lista, instalación (hash verificado, ruta fija
 * en plugins/), activar/desactivar y borrado por nombre con validación fuerte.
 * Las [CloudPluginFolder] solo se escriben con la Beta activa; las locales, solo
 * con el servidor parado. Las operaciones por serverId usan la carpeta local.
 */
class ServerPlugins(
    private val serverDir: (String) -> Path,
    private val downloader: Downloader,
    private val trash: Trash,
    val stores: List<PluginStore>,
    /** Cliente de Modrinth; puede ser null. */
    internal val modrinth: ModrinthClient?,
    /** ¿Beta de plugins activa? Guard de escritura de [CloudPluginFolder]. */
    internal val isEnabled: () -> Boolean = { true },
    /** Filtro de URLs de descarga permitidas. */
    private val allowedUrl: (String) -> Boolean = HangarPlugins::allowedUrl,
    /** Localizador de la carpeta nube; null = sin acceso cloud. */
    private val cloudFolder: ((CloudServer) -> CloudPluginFolder)? = null,
    /** ¿Está arrancado el servidor local? */
    private val isRunning: (String) -> Boolean = { false },
) {
    // This throws NoSuchElementException if no store in stores has that source.
    fun store(source: PluginSource): PluginStore =
        stores.first { it.source == source }

    /** Folder local de un servidor. */
    fun local(serverId: String): PluginFolder =
        LocalPluginFolder(serverId, serverDir(serverId), trash)

    /** Folder nube por locator. Requiere acceso cloud configurado. */
    fun cloud(server: CloudServer): CloudPluginFolder =
        checkNotNull(cloudFolder) { "No Allavel Cloud access configured" }(server)

    /**
     * Ningún escrito en la carpeta nube con la Beta desactivada; la carpeta
     * local solo se escribe con su servidor parado.
     */
    private fun requireWritable(folder: PluginFolder) {
        if (folder is CloudPluginFolder && !isEnabled()) {
            throw UserFacingException(UiText.of(PluginStrings.betaOff))
        }
        // El local se escribe en vivo en el directorio del servidor: con él
        // arrancado está prohibido.
        if (folder is LocalPluginFolder && isRunning(folder.serverId)) {
            throw ServerRunningException()
        }
    }

    suspend fun installed(folder: PluginFolder): List<InstalledPlugin> =
        withContext(Dispatchers.IO) { folder.inferredInstalled() }

    suspend fun install(
        folder: PluginFolder,
        release: PluginRelease,
        replaces: String? = null,
    ): Unit = withContext(Dispatchers.IO) {
        requireWritable(folder)
        // The name becomes a path segment under plugins/ and staging, so it must be a safe file
        // name ending in ".jar".
        if (!(SafePaths.isSafeFileName(release.fileName) && release.fileName.endsWith(".jar"))) {
            throw UserFacingException(UiText.of(PluginStrings.badFile, release.fileName))
        }
        if (!allowedUrl(release.url)) {
            // The URL is cut to 200 characters in the message.
            throw UserFacingException(UiText.of(PluginStrings.badUrl, release.url.take(200)))
        }
        // Releases without at least one checksum are refused, so every install is checked against
        // an expected hash.
        if (release.checksums.isEmpty()) {
            throw UserFacingException(UiText.of(PluginStrings.noHash))
        }
        // With no declared size this check is skipped, and the download runs with no expected
        // size.
        if (release.size != null && release.size > folder.maxFileBytes) {
            throw CloudFileTooLargeException(maxBytes = folder.maxFileBytes)
        }
        // Un homónimo desactivado ocuparía el mismo destino al reactivarse.
        val target = "plugins/${release.fileName}"
        // The jar named by replaces is exempt, because it is removed once the new file is in
        // place.
        if (folder.jars().any { !it.enabled && it.target(on = true) == target && it.fileName != replaces }) {
            throw UserFacingException(UiText.of(PluginStrings.existsDisabled, release.fileName))
        }
        // Descarga verificada en staging y luego entregada a la carpeta.
        val staging = Files.createDirectories(folder.staging).resolve(release.fileName)
        // The staging path depends only on the file name, so a file left by an earlier attempt at
        // the same name is cleared first.
        Files.deleteIfExists(staging)
        downloader.download(
            DownloadRequest(
                url = release.url,
                target = staging,
                expectedChecksums = release.checksums,
                expectedSize = release.size,
            )
        )
        folder.put(staging, release.fileName)
        // El viejo se borra solo tras instalar el nuevo; un fallo al borrarlo
        // no aborta la instalación.
        if (replaces != null && replaces != release.fileName) {
            // This remove checks writability and the name again, and drops the old origin entry.
            // Any failure here is ignored.
            runCatching { remove(folder, replaces) }
        }
        // Procedencia registrada por nombre de fichero.
        folder.origins.update {
            it.copy(
                files = it.files +
                        (release.fileName to
                                PluginOrigin(
                                    source = release.source,
                                    projectId = release.projectId,
                                    versionId = release.versionId,
                                    versionLabel = release.versionName,
                                ))
            )
        }
    }

    /** Activar/desactivar (renombra con el sufijo, mueve el origin). */
    suspend fun setEnabled(folder: PluginFolder, fileName: String, enabled: Boolean) =
        withContext(Dispatchers.IO) {
            requireWritable(folder)
            require(SafePaths.isSafeFileName(fileName)) { "Bad plugin file name" }
            // El jar debe estar en el estado contrario y su destino no debe existir ya.
            val jars = folder.jars()
            // The jar must be in the opposite state. Asking to enable an already enabled jar fails
            // as missing.
            val jar = jars.find { it.fileName == fileName && it.enabled != enabled }
                ?: throw UserFacingException(UiText.of(PluginStrings.missing, fileName))
            val target = jar.target(on = enabled)
            // The rename target must not be occupied by another jar, enabled or not.
            if (jars.any { it.path == target }) {
                throw UserFacingException(UiText.of(PluginStrings.existsDisabled, target.substringAfterLast('/')))
            }
            folder.move(jar, target)
            val newName = target.substringAfterLast('/')
            // Origins are keyed by file name, so the entry follows the rename. Without this the
            // update check would find no origin for the renamed jar.
            if (newName != fileName) {
                folder.origins.update { o ->
                    val origin = o.files[fileName]
                    if (origin != null) o.copy(files = o.files - fileName + (newName to origin)) else o
                }
            }
        }

    /** Borra el jar (a la papelera) y su procedencia. */
    suspend fun remove(folder: PluginFolder, fileName: String): Path =
        withContext(Dispatchers.IO) {
            requireWritable(folder)
            require(SafePaths.isSafeFileName(fileName)) { "Bad plugin file name" }
            val jars = folder.jars()
            val jar = jars.find { it.fileName == fileName }
                ?: throw UserFacingException(UiText.of(PluginStrings.missing, fileName))
            // The origin is dropped only after delete returns. If delete throws, the origin stays.
            val trashed = folder.delete(jar)
            folder.origins.update { it.copy(files = it.files - fileName) }
            trashed
        }

    suspend fun checkUpdates(
        folder: PluginFolder,
        platform: PluginPlatform,
        minecraftVersion: String,
    ): List<PluginUpdate> = withContext(Dispatchers.IO) {
        val installed = installed(folder)
        // Versión actual de cada jar instalado, por tienda.
        val byStore =
            stores.filter { it is ModrinthPlugins }
                .associateWith { it.tracked(installed).associateBy { p -> p.fileName } }
        // Only stores that are ModrinthPlugins are tracked, so a plugin whose origin is any other
        // source has no current entry and yields no update.
        installed.mapNotNull { plugin ->
            val origin = plugin.origin ?: return@mapNotNull null
            // A plugin with no origin or no tracked current version is skipped rather than
            // reported.
            val current = byStore[store(origin.source)]?.get(plugin.fileName)
                ?: return@mapNotNull null
            val store = store(origin.source)
            val latest = store.resolve(origin.projectId, platform, minecraftVersion)
                ?: return@mapNotNull null
            // Outdated is decided by publish time, not by version label.
            if (isOutdated(current.publishedAt, latest.publishedAt))
                PluginUpdate(plugin.fileName, latest, current.item.displayName) else null
        }
    }

    /**
     * Si el jar viejo está desactivado y la versión nueva lleva su mismo nombre
     * sin el sufijo, se reactiva primero para que la instalación lo sustituya en
     * su sitio; si no, la nueva se instala y el viejo se borra después.
     */
    suspend fun applyUpdate(folder: PluginFolder, update: PluginUpdate) {
        // The prior jar is re-enabled first only when it is disabled and the new release's name
        // equals its name without ".disabled". Any other case, including the jar not being found,
        // gives false.
        val enablePrior = installed(folder)
            .find { it.fileName == update.fileName }
            ?.let { !it.enabled && update.release.fileName == update.fileName.removeSuffix(".disabled") }
            ?: false
        if (enablePrior) setEnabled(folder, update.fileName, true)
        // When the prior jar was re-enabled under the new file name, replaces equals that name, so
        // the old-jar removal is skipped and put overwrites it in place. Otherwise the old file
        // name is removed after the new one is installed.
        install(folder, update.release, replaces = if (enablePrior) update.release.fileName else update.fileName)
    }

    // Atajos sobre la carpeta local.
    suspend fun installed(serverId: String) = installed(local(serverId))

    suspend fun install(serverId: String, release: PluginRelease, replaces: String? = null): Path {
        install(local(serverId), release, replaces)
        // The returned path assumes the local layout of plugins/ under the server directory.
        return serverDir(serverId).resolve("plugins").resolve(release.fileName)
    }

    suspend fun setEnabled(serverId: String, fileName: String, enabled: Boolean) =
        setEnabled(local(serverId), fileName, enabled)

    suspend fun remove(serverId: String, fileName: String): Path = remove(local(serverId), fileName)

    suspend fun checkUpdates(
        serverId: String,
        platform: PluginPlatform,
        minecraftVersion: String,
    ) = checkUpdates(local(serverId), platform, minecraftVersion)

    suspend fun applyUpdate(serverId: String, update: PluginUpdate) =
        applyUpdate(local(serverId), update)

    companion object {
        fun of(services: AppServices) = services.feature(ServerPlugins::class) {
            // The cloud folder id is the uuid, or apiId when the uuid is empty. It must be a safe
            // file name because it becomes a directory under both the journal and cache roots.
            ServerPlugins(
                serverDir = services.hosting.local::serverDirFor,
                downloader = services.downloader,
                trash = services.trash,
                stores =
                    listOf(
                        ModrinthPlugins(services.modrinth),
                        HangarPlugins(services.http),
                    ),
                modrinth = services.modrinth,
                isEnabled = {
                    services.settings.current.isEnabled(BetaFeature.SERVER_PLUGINS)
                },
                cloudFolder = { server ->
                    val id = server.uuid.ifEmpty { server.apiId }
                    require(SafePaths.isSafeFileName(id)) { "Bad server id" }
                    CloudPluginFolder(
                        api = services.hosting.cloud,
                        server = server,
                        journalBase = services.paths.root.resolve("hosting").resolve("cloud-plugins").resolve(id),
                        cacheDir = services.paths.cache.resolve("cloud-plugins").resolve(id),
                    )
                },
                isRunning = { services.hosting.local.runtime(it).state.value.isActive },
            )
        }
    }
}
