package com.allavel.launcher.features.modpacks

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.modrinth.Project
import com.allavel.launcher.core.modrinth.ProjectVersion
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.features.curseforge.curseforge
import com.allavel.launcher.features.modpacks.enzpack.Enzpack
import com.allavel.launcher.features.modpacks.enzpack.EnzpackCache
import com.allavel.launcher.features.modpacks.enzpack.EnzpackExporter
import com.allavel.launcher.features.modpacks.enzpack.EnzpackPlanner
import com.allavel.launcher.features.modpacks.install.ModpackFormat
import com.allavel.launcher.features.modpacks.install.ModpackInstaller
import com.allavel.launcher.features.modpacks.install.ModpackStage
import com.allavel.launcher.features.modpacks.install.stage
import com.allavel.launcher.features.modpacks.mrpack.Mrpack
import com.allavel.launcher.features.modpacks.mrpack.MrpackExporter
import com.allavel.launcher.features.modpacks.mrpack.MrpackFormat
import com.allavel.launcher.features.modpacks.share.ShareClient
import com.allavel.launcher.features.modpacks.share.ShareInfo
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.ModpackOrigin
import com.allavel.launcher.ui.components.Formatters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/**
 * Accès aux services modpacks : installation, export, partages et imports en attente.
 * Les installations passent par le gestionnaire de tâches et retournent leur [Job].
 */
class ModpackServices(private val services: AppServices) {
    /** Répertoire de travail temporaire des packs en cours de traitement. */
    private val workDir = services.paths.tmp.resolve("modpacks")

    /**
     * Shares `workDir` with the `share-` and `preview-` temporary files created below.
     */
    val installer = ModpackInstaller(
        downloader = services.downloader,
        instances = services.instances,
        content = services.content,
        workDir = workDir,
        images = services.images::bytes,
    )

    /** Export `.mrpack`, avec résolution des projets Modrinth. */
    val exporter = MrpackExporter(lookup = MrpackExporter.modrinthLookup(services.modrinth))

    /** Export `.enzpack`, avec résolution Modrinth et CurseForge. */
    val enzpackExporter: EnzpackExporter by lazy {
        // Built lazily, so the CurseForge lookup is only set up when an `.enzpack` export is
        // requested.
        EnzpackExporter(
            modrinth = MrpackExporter.modrinthLookup(services.modrinth),
            curseforge = EnzpackExporter.curseForgeLookup(
                identities = services.content.identities,
                api = services.curseforgeApi,
            ),
        )
    }

    /** Archives `.enzpack` déjà ouvertes. */
    private val openedPacks = EnzpackCache()

    /**
     * Built on first access, which happens through `formatOf` only for `.enzpack` files. The
     * CurseForge format is fetched only when the lambda is called.
     */
    val enzpack: EnzpackPlanner by lazy {
        EnzpackPlanner(
            modrinthVersions = services.modrinth::versionsByIds,
            // Format CurseForge résolu à la demande.
            curseforge = { services.curseforge.packFormat },
            open = openedPacks::open,
        )
    }

    /** Client des partages de packs. */
    val shares = ShareClient(services.http, { services.allavel.api.baseUrl }, services.paths.root.resolve("modpacks").resolve("shares.json"))

    /** Import en attente. */
    val pending = MutableStateFlow<PendingImport?>(null)

    /**
     * Enveloppe commune des installations : lance [block] via le gestionnaire de tâches
     * et accroche l'action « Ouvrir l'instance » au résultat.
     */
    fun launchInstall(title: String, block: suspend (TaskProgress) -> Instance): Job =
        services.tasks.launch(
            key = "modpack:${UUID.randomUUID()}",
            group = "modpack",
            title = UiText.Raw(title),
            stage = UiText.of(ModpacksStrings.preparing),
        ) { progress ->
            val instance = block(progress)
            // The instance returned by `block` becomes the task result, with an action to open it.
            TaskDone(
                message = UiText.of(ModpacksStrings.installDone, instance.name),
                action = TaskAction.OpenInstance(instance.id, UiText.of(ModpacksStrings.open)),
            )
        }

    /** Installe un projet Modrinth (version déjà choisie) ; retourne la tâche pour s'y abonner. */
    fun installFromModrinth(project: Project, version: ProjectVersion): Job =
        launchInstall(project.title) { progress ->
            installVersion(version, name = project.title, iconUrl = project.iconUrl, progress::stage)
        }

    /** Résout une version par identifiant puis l'installe. Suspendant et retournant l'instance. */
    suspend fun installModrinthVersion(
        versionId: String,
        name: String?,
        iconUrl: String?,
        onStage: (ModpackStage) -> Unit = {},
    ): Instance {
        // Reported before the network lookup, so progress shows while the version is being
        // resolved.
        onStage(ModpackStage.Resolving)
        val version = services.modrinth.version(versionId)
        return installVersion(version, name, iconUrl, onStage)
    }

    /**
     * With no name, the origin title is an empty string, while `fallbackTitle` stays null.
     */
    private suspend fun installVersion(
        version: ProjectVersion,
        name: String?,
        iconUrl: String?,
        onStage: (ModpackStage) -> Unit,
    ): Instance {
        // Provenance Modrinth du pack installé.
        val origin = ModpackOrigin(
            provider = ContentProvider.MODRINTH,
            projectId = version.projectId,
            versionId = version.id,
            versionNumber = version.versionNumber,
            title = name ?: "",
            iconUrl = iconUrl,
        )
        // The installer chooses the download target. The lambda only fetches the version's pack
        // file into it.
        return installer.installDownloaded(
            request = { target -> Mrpack.packDownload(version, target) },
            format = MrpackFormat,
            name = name,
            iconUrl = iconUrl,
            origin = origin,
            onStage = onStage,
        )
    }

    /** Lit l'aperçu d'un pack `.enzpack` ou `.mrpack`. */
    private fun readPreview(path: Path, fallbackTitle: String, share: ShareInfo?): PackPreview =
        if (Enzpack.isEnzpack(path)) PackPreview.of(openedPacks.open(path), fallbackTitle, share)
        else PackPreview.of(Mrpack.read(path), fallbackTitle, share)

    /** Choisit le format du pack. */
    fun formatOf(path: Path): ModpackFormat =
        if (Enzpack.isEnzpack(path)) enzpack else MrpackFormat

    /** Installe un pack local (`.mrpack` ou `.enzpack`). */
    fun installLocal(path: Path): Job =
        launchInstall(path.fileName.toString().removeSuffix(".mrpack").removeSuffix(".enzpack")) { progress ->
            installer.install(path, formatOf(path), onStage = progress::stage)
        }

    /**
     * Installe un pack partagé. Le titre affiché préfère celui du partage ; le fichier
     * téléchargé est supprimé après l'installation, qu'elle réussisse ou échoue.
     */
    fun installShare(code: String, info: ShareInfo?): Job = launchInstall(info?.title?.takeIf { it.isNotBlank() } ?: code) { progress ->
        // Réutilise les informations déjà lues ; à défaut, on les interroge ici.
        val meta = info ?: shares.info(code)
        // A random suffix keeps two installs of the same share code from writing to the same file.
        // The `.pack` extension says nothing about the format.
        val target = workDir.resolve("share-$code-${UUID.randomUUID()}.pack")
        try {
            shares.download(
                code = code,
                target = target,
                expectedSha256 = meta.sha256.takeIf { it.isNotBlank() },
                onBytes = { bytes -> progress.report(null, UiText.of(ModpacksStrings.downloadingPack, Formatters.bytes(bytes))) },
            )
            // The file name always ends in `.pack`, so the format comes from `Enzpack.isEnzpack`,
            // not from the extension.
            installer.install(target, formatOf(target), name = meta.title.takeIf { it.isNotBlank() }, onStage = progress::stage)
        } finally {
            // Runs on success, failure or cancellation, so the downloaded archive never outlives
            // the task. The blocking delete is moved to the IO dispatcher.
            withContext(Dispatchers.IO) { Files.deleteIfExists(target) }
        }
    }

    /** Prépare l'aperçu d'une demande d'import (opérations bloquantes hors du fil de l'interface). */
    suspend fun preview(import: PendingImport): PackPreview = withContext(Dispatchers.IO) {
        when (import) {
            is PendingImport.LocalFile -> readPreview(import.path, import.path.fileName.toString(), share = null)
            is PendingImport.Share -> {
                // The share metadata is kept in the preview (`share = info`), so `install` can
                // pass it to `installShare` without a second `info` call.
                val info = shares.info(import.code)
                // This copy is only for the preview and is deleted below. Installing downloads the
                // pack again under its own name.
                val target = workDir.resolve("preview-${import.code}-${UUID.randomUUID()}.pack")
                try {
                    // A blank hash is passed as null, not as an empty string.
                    shares.download(import.code, target, expectedSha256 = info.sha256.takeIf { it.isNotBlank() })
                    readPreview(target, info.title, share = info)
                } finally {
                    // Also runs when the download or the read fails. We are already on the IO
                    // dispatcher here.
                    Files.deleteIfExists(target)
                }
            }
        }
    }

    /** Lance l'installation d'une demande d'import. */
    fun install(import: PendingImport, preview: PackPreview?): Job = when (import) {
        is PendingImport.LocalFile -> installLocal(import.path)
        is PendingImport.Share -> installShare(import.code, preview?.share)
    }
}

/** The modpack services of these services. */
val AppServices.modpacks: ModpackServices
    get() = feature(ModpackServices::class) { ModpackServices(this) }
