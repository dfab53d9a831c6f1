package com.allavel.launcher.features.serverpacks

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskDone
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
 * Entry point for building and hosting server packs. Composed by
 * [ServerPackService.of] from existing services; gated by the
 * [BetaFeature.SERVER_PACKS] flag on every public call so a disabled
 * flag is inert regardless of caller.
 *
 * Long runs ([start]/[startHost]) run as background tasks under a
 * per-instance key.
 */
class ServerPackService(
    private val isEnabled: () -> Boolean,
    private val gameDir: (String) -> Path,
    val builder: ServerPackBuilder,
    private val local: () -> LocalServerManager,
    /** Side marks for the instance's mods; empty by default. */
    private val marks: (Instance) -> Map<String, ModSide> = { emptyMap() },
) {
    /** Most recent build result per instance id. */
    private val _results = MutableStateFlow<Map<String, ServerPackResult>>(emptyMap())
    val results: StateFlow<Map<String, ServerPackResult>> = _results.asStateFlow()

    private fun requireEnabled() {
        if (!this.isEnabled()) {
            throw UserFacingException(UiText.of(ServerPackStrings.betaOff))
        }
    }

    /** Dry-run plan for the instance's game directory. */
    suspend fun plan(instance: Instance): ServerPackPlan {
        requireEnabled()
        // Reading the marks can scan the instance's mod files, so it runs on the IO dispatcher;
        // the plan itself is built on the caller's context.
        return builder.plan(this.gameDir(instance.id), withContext(Dispatchers.IO) { this@ServerPackService.marks(instance) })
    }

    /**
     * Builds the pack inline and records the result in [results].
     */
    suspend fun build(
        instance: Instance,
        request: ServerPackRequest,
        onProgress: (Float?, UiText) -> Unit = { _, _ -> },
    ): ServerPackResult {
        // [start] is not checked up front; it reaches this check inside the task, so a disabled
        // flag fails the task rather than the launch.
        requireEnabled()
        val result = builder.build(instance, this.gameDir(instance.id), request, onProgress)
        // The atomic update replaces only this instance's entry, so concurrent builds of different
        // instances don't drop each other's results.
        _results.update { it + (instance.id to result) }
        return result
    }

    /** Runs [build] as a background task. */
    fun start(
        tasks: BackgroundTasks,
        instance: Instance,
        request: ServerPackRequest,
    ): Job = tasks.launch(
        key = buildKey(instance.id),
        title = UiText.of(ServerPackStrings.taskTitle, instance.name),
        group = "export",
    ) { report ->
        val result = this.build(instance, request) { fraction, status ->
            report.report(fraction, status)
        }
        TaskDone(UiText.of(ServerPackStrings.done, result.output.fileName.toString(), result.mods).let { done ->
            if (result.loaderMismatch != null) {
                // The mismatch note is appended after a single space to the done message instead
                // of replacing it.
                done + (UiText.Raw(" ") +
                    UiText.of(ServerPackStrings.loaderMismatch, result.loaderMismatch))
            } else {
                done
            }
        })
    }

    /** Stands up a local server from a built pack. */
    suspend fun host(
        result: ServerPackResult,
        name: String,
        memoryMb: Int,
        eulaAccepted: Boolean,
        onProgress: (Float?, UiText) -> Unit = { _, _ -> },
    ): LocalServer {
        // As with [build], [startHost] is only gated here, from inside its task.
        requireEnabled()
        // [local] is resolved on each call, so the manager is only obtained when hosting actually
        // runs.
        return this.local().createFromPack(
            PackServerRequest(
                name = name,
                source = result.output,
                software = result.software,
                softwareName = result.softwareName,
                minecraftVersion = result.minecraftVersion,
                build = result.build.name,
                loaderVersion = result.build.projectVersionId,
                javaMajor = result.javaMajor,
                memoryMb = memoryMb,
                eulaAccepted = eulaAccepted,
            ),
        ) { p -> onProgress(p.fraction, UiText.of(ServerPackStrings.hostingStage)) }
    }

    /** Runs [host] as a background task and passes the server to [onDone]. */
    fun startHost(
        tasks: BackgroundTasks,
        instanceId: String,
        result: ServerPackResult,
        name: String,
        memoryMb: Int,
        eulaAccepted: Boolean,
        onDone: (LocalServer) -> Unit = {},
    ): Job = tasks.launch(
        key = hostKey(instanceId),
        title = UiText.of(ServerPackStrings.hostTaskTitle, name),
        group = "export",
    ) { report ->
        val server = host(result, name, memoryMb, eulaAccepted) { fraction, status ->
            report.report(fraction, status)
        }
        // [onDone] runs inside the task before the completion message is returned.
        onDone(server)
        TaskDone(UiText.of(ServerPackStrings.hosted, server.name))
    }

    companion object {
        /**
         * Build and host use different prefixes, so a build and a host of the same instance get
         * separate task keys.
         */
        fun buildKey(instanceId: String) = "server-pack:$instanceId"

        fun hostKey(instanceId: String) = "server-pack-host:$instanceId"

        /** Builds the service from the app's existing services. */
        fun of(services: AppServices): ServerPackService = services.feature(ServerPackService::class) {
            ServerPackService(
                isEnabled = { services.settings.current.isEnabled(BetaFeature.SERVER_PACKS) },
                gameDir = services.instances::gameDir,
                builder = ServerPackBuilder(
                    mcjars = services.hosting.mcjars,
                    install = { serverDir, build, progress ->
                        services.hosting.local.install(serverDir, build, progress)
                    },
                    sides = ServerSideLookup.modrinth(services.modrinth),
                    workDir = services.paths.tmp.resolve("server-packs"),
                ),
                local = { services.hosting.local },
                marks = { it.marksFor(services) },
            )
        }

        /** The instance's committed side marks the export projects from.
         *  Empty, and no content is scanned, unless PACK_SIDES is on. */
        private fun Instance.marksFor(services: AppServices): Map<String, ModSide> {
            // Checked before scanning, so a disabled PACK_SIDES costs no disk access and yields no
            // marks.
            if (!services.settings.current.isEnabled(BetaFeature.PACK_SIDES)) return emptyMap()
            return PackReleases.of(services).sources.serverMarks(
                instanceId = id,
                mods = services.content.scan(id, kinds = listOf(ContentKind.MODS)).files,
            )
        }
    }
}
