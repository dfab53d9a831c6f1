package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.game.java.JavaRuntimeManager
import com.allavel.launcher.game.model.JavaVersionRef
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Files
import java.nio.file.Path
import java.util.NoSuchElementException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class LocalServerManager(
    private val mcjars: McJarsApi,
    private val javaRuntimes: JavaRuntimeManager,
    /** Optional: when present, old software files are moved to device trash instead of purged. */
    private val trash: Trash?,
    val worlds: ServerWorlds?,
) {
    private val _servers = MutableStateFlow<List<LocalServer>>(emptyList())
    private val runtimes = ConcurrentHashMap<String, LocalServerRuntime>()

    suspend fun exportWorld(
        id: String,
        folder: String,
        targetDir: java.nio.file.Path,
    ): java.nio.file.Path = withContext(Dispatchers.IO) {
        requireStopped(id)
        requireWorlds().export(id, serverDir(id), folder, targetDir)
    }

    /** Swap the server software in place, keeping worlds, plugins and settings. */
    suspend fun changeSoftware(
        id: String,
        software: ServerSoftware,
        version: SoftwareVersion,
        onProgress: (CreateProgress) -> Unit = {},
    ): LocalServer = withContext(Dispatchers.IO) {
        requireBeta()
        requireStopped(id)
        val server = get(id) ?: throw NoSuchElementException("Server $id")
        val dir = serverDir(id)
        onProgress(CreateProgress(CreateStage.PREPARING, null))
        // Backup worlds before anything changes.
        worlds?.let { w -> w.activeFolders(dir).forEach { w.backup(id, dir, it, "-switch") } }

        val build = mcjars.latestBuild(software.id, version.id)
        // Uses Java 21 when the version gives no major.
        val javaMajor = version.javaMajor ?: 21
        onProgress(CreateProgress(CreateStage.JAVA, null))
        javaRuntimes.ensureRuntime(
            JavaVersionRef(McJarsApi.javaComponent(javaMajor), javaMajor),
            { onProgress(CreateProgress(CreateStage.JAVA, it.fraction)) },
        )
        // Set the OLD software aside instead of deleting it (rollback safety);
        // it only goes away once the new software is installed.
        val aside = dir.resolve(".allavel-old-software")
        // Clears any aside folder left by an earlier run, because the moves below do not replace
        // existing files and would fail on a name clash.
        FileTrees.deleteRecursively(aside)
        Files.createDirectories(aside)
        val software_ = setOf("libraries", "versions", ".fabric", ".quilt", "cache", "bundler", "run.bat", "run.sh", "user_jvm_args.txt")
        val moved = Files.list(dir).use { st -> st.toList() }
            .filter { p -> p.name in software_ || (p.name.endsWith(".jar") && Files.isRegularFile(p)) }
        moved.forEach { p -> Files.move(p, aside.resolve(p.name)) }
        try {
            install(dir, build, onProgress)
            val target = detectLaunchTarget(dir)
                ?: throw UserFacingException(UiText.of(HostingStrings.noServerJar, software.name))
            // Falls back to the requested version id when the build reports an empty one.
            val seq = build.versionId.ifEmpty { version.id }
            val next = update(id) {
                it.copy(
                    softwareId = software.id, softwareName = software.name,
                    minecraftVersion = seq, buildNumber = build.name,
                    projectVersion = build.projectVersionId,
                    javaMajor = javaMajor, launchTarget = target,
                )
            }
            runtime(id).console.append(ConsoleLine(
                "Software changed: ${server.softwareName} ${server.minecraftVersion} -> " +
                    "${software.name} ${next.minecraftVersion}", ConsoleLine.Kind.LAUNCHER,
            ))
            // Success — retire the old software (recoverable via device trash).
            if (trash?.move(aside, "servers", "$id-old-software") == null) FileTrees.deleteRecursively(aside)
            next
        } catch (error: Throwable) {
            // Failure — roll back: drop any partial new files, restore the old ones.
            Files.list(dir).use { st -> st.toList() }
                .filter { it.name != aside.name && Files.exists(aside.resolve(it.name)) }
                .forEach { FileTrees.deleteRecursively(it) }
            Files.list(aside).use { st -> st.toList() }.forEach { Files.move(it, dir.resolve(it.name)) }
            FileTrees.deleteRecursively(aside)
            // Rethrows after the rollback, so callers still see the original failure, including
            // cancellation.
            throw error
        }
    }

    fun setShareOnline(id: String, enabled: Boolean) {
        val server = update(id) { it.copy(shareOnline = enabled) }
        val rt = runtime(id)
        when {
            // Enabling on a server that is not running, or is stopping, only stores the flag.
            enabled && rt.state.value.isActive && rt.state.value !is ServerRunState.Stopping ->
                startTunnel(server, rt)
            !enabled -> stopTunnel(rt)
            else -> Unit
        }
    }

    /** Restarts the tunnel of every server that currently has one. */
    fun restartTunnels() {
        _servers.value.forEach { server ->
            val rt = runtimes[server.id] ?: return@forEach
            // Skips servers without a tunnel; stopping first keeps two tunnels from running at
            // once.
            if (rt.tunnelJob == null) return@forEach
            stopTunnel(rt)
            startTunnel(server, rt)
        }
    }

    suspend fun create(
        request: NewLocalServer,
        onProgress: (CreateProgress) -> Unit = {},
    ): LocalServer = withContext(Dispatchers.IO) { createInBackground(request, onProgress) }

}
