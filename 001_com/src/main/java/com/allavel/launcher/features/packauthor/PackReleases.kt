package com.allavel.launcher.features.packauthor

import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.features.modpacks.export.ExportMeta
import com.allavel.launcher.features.modpacks.export.ExportOptions
import com.allavel.launcher.features.modpacks.export.InstanceExportService
import com.allavel.launcher.features.serverpacks.PackOutput
import com.allavel.launcher.features.serverpacks.ServerPackRequest
import com.allavel.launcher.features.serverpacks.ServerPackService
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Orchestrates one pack release.
 * Turns the per-mod side list and an instance's files into both
 * artifacts (the client file and the server zip) and records the
 * build so the next release has something to diff against.
 * Its heavy calls step off to Dispatchers.IO themselves.
 */
class PackReleases(
    val sources: PackSources,
    private val content: InstanceContent,
    private val exports: () -> InstanceExportService,
    private val serverPacks: () -> ServerPackService,
    private val gameDir: (instanceId: String) -> Path,
    private val changelogs: () -> Boolean,
    private val language: () -> Language,
    /** Injected for tests. */
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /**
     * Plans an instance: the server-side detection of its game folder
     * combined with the instance's scanned files and the recorded source.
     */
    suspend fun plan(instance: Instance): SourcePlan {
        val builder = serverPacks.invoke().builder
        val dir = gameDir.invoke(instance.id)
        val detected = builder.plan(dir)
        /* Scanning the mods folder reads every jar; keep it off-main. */
        val files = withContext(Dispatchers.IO) {
            content.scan(instance.id).files
        }
        val mods = PackSources.mods(
            sources.source(instance.id),
            detected.mods,
            files,
        )
        // The lookup error is passed along, not thrown, so a plan is still returned when detection
        // partly fails.
        return SourcePlan(mods, detected.lookupError)
    }

    /**
     * The changelog [release] would write for this [version] and [mods];
     * null when there's no previous build to diff (first run) or the
     * experimental changelog flag is off.
     */
    suspend fun pendingChangelog(
        instance: Instance,
        version: String,
        mods: List<SourceMod>,
    ): String? {
        return withContext(Dispatchers.IO) {
            // The cheap checks run first, so the full snapshot, which scans the whole instance, is
            // only taken when a changelog will actually be produced.
            val previous = sources.source(instance.id).builds.lastOrNull() ?: return@withContext null
            if (!changelogs()) return@withContext null
            val build = snapshot(instance, version, mods, configs = true)
            PackChangelog.markdown(
                instance.name,
                previous.toFiles(),
                build.toFiles(),
                language(),
            )
        }
    }

    /** Builds a snapshot of the instance's current files and its client mods. */
    private fun snapshot(
        instance: Instance,
        version: String,
        mods: List<SourceMod>,
        configs: Boolean,
    ): PackBuild {
        val dir = gameDir.invoke(instance.id)
        val tree = content.scan(instance.id).files
        val clientMods = mods.filter(SourceMod::inClient).mapTo(HashSet(), SourceMod::path)
        return PackSources.snapshot(instance, version, dir, tree, clientMods, clock(), configs)
    }

    /**
     * Builds both artifacts and records the baseline.
     *
     * The client pack leaves out the server-only mods; the server zip
     * holds only the mods marked for the server.
     * The changelog is written only when there is a previous build to
     * diff and the changelog feature is on.
     * If the server build fails, the client file is removed again.
     * Recording the baseline is the very last step, after both
     * artifacts are complete.
     */
    suspend fun release(
        instance: Instance,
        request: PackReleaseRequest,
        onProgress: (fraction: Float?, stage: UiText) -> Unit = { _, _ -> },
    ): PackReleaseResult {
        // The trimmed version is used for validation, file names and the snapshot. start trims it
        // the same way for the task title, so they match.
        val version = request.version.trim()
        if (!PackSources.isValidVersion(version)) {
            throw UserFacingException(
                UiText.of(PackAuthorStrings.badVersion, version),
            )
        }
        val plan = plan(instance)
        val mods = plan.mods
        // For version 1.2.0 the files end in "-1.2.0.<extension>" and "-1.2.0-server.zip".
        val base = "${PackSources.fileBase(instance.name)}-$version"
        val client = request.folder.resolve("$base.${request.clientFormat.extension}")
        val server = request.folder.resolve("$base-server.zip")
        /* Prepare the output folder and clear earlier artifacts of the same name. */
        withContext(Dispatchers.IO) {
            Files.createDirectories(request.folder)
            // Old files are removed first, so a failed run cannot leave a stale artifact with this
            // release's name behind.
            Files.deleteIfExists(client)
            Files.deleteIfExists(server)
        }
        // This is computed before the new build is recorded at the end, so "previous" is still the
        // last finished release and not this one.
        val changelogText = pendingChangelog(instance, version, mods)

        onProgress(null, UiText.of(PackAuthorStrings.stageClient))
        // Every mod not marked for the client is left out, including mods marked for neither side.
        val serverOnly = mods.filter { !it.inClient }.mapTo(HashSet(), SourceMod::path)
        val options = ExportOptions(configs = request.configs)
        exports.invoke().export(
            instance,
            request.clientFormat,
            options,
            ExportMeta(instance.name, version),
            client,
            serverOnly,
        ) { p, stage -> onProgress(p, stage) }

        onProgress(null, UiText.of(PackAuthorStrings.stageServer))
        // Only mods marked for the server go into the zip. LinkedHashSet keeps the plan's order.
        val serverMods = mods.filter { it.inServer }.mapTo(LinkedHashSet(), SourceMod::path)
        try {
            serverPacks.invoke().build(
                instance,
                ServerPackRequest(
                    serverMods,
                    request.configs,
                    request.eulaAccepted,
                    request.memoryMb,
                    PackOutput.Zip(server),
                ),
            ) { p, stage -> onProgress(p, stage) }
        } catch (failure: Throwable) {
            /* Cleanup must run even when the caller was cancelled. */
            withContext(NonCancellable + Dispatchers.IO) { Files.deleteIfExists(client) }
            throw failure
        }

        // The changelog is written only after both artifacts exist. It stays null when
        // pendingChangelog returned null.
        val changelog = changelogText?.let { text ->
            withContext(Dispatchers.IO) { writeChangelog(request, version, text) }
        }
        val build = withContext(Dispatchers.IO) {
            // Unlike the changelog preview, this snapshot records configs only when the request
            // included them.
            snapshot(instance, version, mods, request.configs)
        }
        // This must stay last. If the version check, either artifact or the changelog write
        // throws, the baseline is not moved and the next release still diffs against the same
        // previous build.
        sources.recordBuild(instance.id, build)

        return PackReleaseResult(
            version,
            client,
            server,
            changelog,
            mods.count(SourceMod::inClient),
            serverMods.size,
        )
    }

    /**
     * Runs [release] in the background, under one task key per instance.
     */
    fun start(
        tasks: BackgroundTasks,
        instance: Instance,
        request: PackReleaseRequest,
    ): Job =
        tasks.launch(
            key(instance.id),
            "export",
            UiText.of(PackAuthorStrings.taskTitle, instance.name, request.version.trim()),
        ) { progress ->
            val result = release(instance, request) { p, stage -> progress.report(p, stage) }
            TaskDone(
                UiText.of(
                    PackAuthorStrings.released,
                    result.version,
                    result.client.fileName.toString(),
                    result.server.fileName.toString(),
                ),
            )
        }

    companion object {
        /**
         * Every release of one instance uses this same key, and start launches under it.
         */
        fun key(instanceId: String): String = "pack-release:$instanceId"

        /** The export and server pack services are created lazily, on first use. */
        fun of(services: AppServices): PackReleases = services.feature(PackReleases::class) {
            PackReleases(
                sources = PackSources(services.paths.root.resolve("pack-sources")),
                content = services.content,
                exports = { InstanceExportService.of(services) },
                serverPacks = { ServerPackService.of(services) },
                gameDir = services.instances::gameDir,
                changelogs = { services.settings.current.isEnabled(BetaFeature.PACK_CHANGELOG) },
                language = { services.settings.current.language.resolve() },
            )
        }
    }
}

/** Writes the changelog [text] as `CHANGELOG-<version>.md` beside the release artifacts. */
private fun writeChangelog(request: PackReleaseRequest, version: String, text: String): Path =
    request.folder.resolve("CHANGELOG-$version.md").also { Files.writeString(it, text) }
