package com.allavel.launcher.features.serverpacks

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.features.hosting.local.LocalServer
import com.allavel.launcher.features.hosting.local.LocalServerManager
import com.allavel.launcher.features.hosting.local.PackServerRequest
import com.allavel.launcher.features.packauthor.PackReleases
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Turns a client instance into a server bundle (the export itself lives in [ServerPackBuilder]) and
 * can install that bundle as a new local server, all behind the `SERVER_PACKS` beta gate.
 */
class ServerPackService(
    private val isEnabled: () -> Boolean,
    private val gameDir: (instanceId: String) -> Path,
    val builder: ServerPackBuilder,
    private val local: () -> LocalServerManager,
    private val marks: (Instance) -> Map<String, ModSide> = { emptyMap() },
) {
    private val _results = MutableStateFlow<Map<String, ServerPackResult>>(emptyMap())
    val results: StateFlow<Map<String, ServerPackResult>> = _results.asStateFlow()

    private fun requireEnabled() {
        // The gate is read on every call, so toggling the beta setting takes effect without
        // rebuilding the service.
        if (!isEnabled()) throw UserFacingException(UiText.of(ServerPackStrings.betaOff))
    }

    /** The preview shown before building, using the per-mod sides known for the instance. */
    suspend fun plan(instance: Instance): ServerPackPlan {
        requireEnabled()
        // The side lookup runs on the IO dispatcher because, when `PACK_SIDES` is on, it scans the
        // instance's mod files. Only the lookup moves there; the builder's plan is called on the
        // caller's dispatcher.
        return builder.plan(gameDir(instance.id), withContext(Dispatchers.IO) { marks(instance) })
    }

    /** Export [instance] into a server bundle and remember the result under its id. */
    suspend fun build(
        instance: Instance,
        request: ServerPackRequest,
        onProgress: (Float, UiText) -> Unit = { _, _ -> },
    ): ServerPackResult {
        requireEnabled()
        val result = builder.build(instance, gameDir(instance.id), request, onProgress)
        // The results map is keyed by instance id, so a later build of the same instance replaces
        // the earlier entry. If the builder throws, nothing is recorded.
        _results.update { it + (instance.id to result) }
        return result
    }

    /** Package [instance] in the background; the result (per-mod outcome) rides on a keyed task. */
    fun start(
        tasks: BackgroundTasks,
        instance: Instance,
        request: ServerPackRequest,
    ): Job =
        tasks.launch(buildKey(instance.id), "export", UiText.of(ServerPackStrings.taskTitle, instance.name)) { progress ->
            val result = build(instance, request) { f, m -> progress.report(f, m) }
            var text = UiText.of(ServerPackStrings.done, result.output.fileName.toString(), result.mods)
            // The mismatch note is appended after a single space, and only when the build reported
            // one.
            result.loaderMismatch?.let { text = text + (UiText.Raw(" ") + UiText.of(ServerPackStrings.loaderMismatch, it)) }
            TaskDone(text)
        }

    // Installs a built bundle as a new local server. Every progress step reports the same hosting
    // text, and only the fraction changes.
    suspend fun host(
        result: ServerPackResult,
        name: String,
        memoryMb: Int,
        eulaAccepted: Boolean,
        onProgress: (Float, UiText) -> Unit = { _, _ -> },
    ): LocalServer {
        requireEnabled()
        // The manager is fetched at call time rather than captured when the service is created.
        return local().createFromPack(
            PackServerRequest(
                name = name,
                pack = result.output,
                software = result.software,
                softwareVersion = result.softwareName,
                minecraftVersion = result.minecraftVersion,
                buildId = result.build.name,
                expectedSha256 = result.build.projectVersionId,
                javaMajor = result.javaMajor,
                memoryMb = memoryMb,
                eulaAccepted = eulaAccepted,
            ),
        ) { p -> onProgress(p.fraction, UiText.of(ServerPackStrings.hostingStage)) }
    }

    /**
     * Create + install the built bundle as a NEW local server on a keyed background task, handing the
     * created server to [onDone].
     */
    fun startHost(
        tasks: BackgroundTasks,
        instanceId: String,
        result: ServerPackResult,
        name: String,
        memoryMb: Int,
        eulaAccepted: Boolean,
        onDone: (LocalServer) -> Unit = {},
    ): Job =
        tasks.launch(hostKey(instanceId), "export", UiText.of(ServerPackStrings.hostTaskTitle, name)) { progress ->
            val server = host(result, name, memoryMb, eulaAccepted) { f, m -> progress.report(f, m) }
            // The created server is handed over before the task reports done. If [onDone] throws,
            // the task ends without the hosted message.
            onDone(server)
            TaskDone(UiText.of(ServerPackStrings.hosted, server.name))
        }

    companion object {
        /**
         * Build and host keys use different prefixes, so an instance can have one export and one
         * host task at the same time without either one replacing the other.
         */
        fun buildKey(instanceId: String) = "server-pack:$instanceId"

        fun hostKey(instanceId: String) = "server-pack-host:$instanceId"

        /** The app-wide registry slot for this service. */
        fun of(services: AppServices): ServerPackService =
            services.feature(ServerPackService::class) {
                ServerPackService(
                    isEnabled = {
                        services.settings.current.isEnabled(BetaFeature.SERVER_PACKS)
                    },
                    gameDir = services.instances::gameDirectory,
                    builder =
                        ServerPackBuilder(
                            mcjars = services.hosting.mcjars,
                            buildJar = { _, _, _ -> null },
                            sides = ServerSideLookup.modrinth(services.modrinth),
                            tmpDir = services.paths.tmp.resolve("server-packs"),
                        ),
                    local = { services.hosting.local },
                    // The probed per-mod sides for this instance's mods; none when the
                    // `PACK_SIDES` beta is off.
                    marks = { instance ->
                        if (!services.settings.current.isEnabled(BetaFeature.PACK_SIDES)) {
                            // With the beta off, the plan and build see no per-mod sides.
                            emptyMap()
                        } else {
                            PackReleases
                                .of(services)
                                .sources
                                .serverMarks(
                                    instance.id,
                                    services.content.scan(
                                        instance.id,
                                        kinds = listOf(ContentKind.MODS),
                                    ).files,
                                )
                        }
                    },
                )
            }
    }
}
