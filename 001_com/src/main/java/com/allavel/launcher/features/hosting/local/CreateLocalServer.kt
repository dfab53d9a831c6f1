/*
 * Builds a new local server from a request. It validates the consent flag and name and fetches the
 * latest build, then creates the directory, provisions Java, installs, detects a launch target,
 * writes server.properties and the EULA, and saves the record. Any failure once the directory is
 * chosen deletes it and rethrows.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.game.model.JavaVersionRef
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Files

internal suspend fun LocalServerManager.createLocalServer(
    request: NewLocalServer,
    onProgress: (CreateProgress) -> Unit,
): LocalServer {
    // Checked before any disk or network work; because of this guard the flag later passed to
    // Eula.accept is always true.
    if (!request.eulaAccepted) throw EulaNotAcceptedException()
    val name = request.name.trim()
    // A whitespace-only name such as "  " trims to empty and is rejected before an id is derived
    // from it.
    if (name.isEmpty()) throw UserFacingException(UiText.of(HostingStrings.nameRequired))

    onProgress(CreateProgress(CreateStage.PREPARING, null))
    // The lookup runs outside the try block, so if it fails there is no directory to clean up.
    val build = mcjars.latestBuild(request.software.id, request.version.id)

    val id = newId(name)
    val dir = serverDir(id)

    try {
        Files.createDirectories(dir)

        // Provision the Java runtime.
        val javaMajor = request.version.javaMajor ?: 21
        onProgress(CreateProgress(CreateStage.JAVA, null))
        javaRuntimes.ensureRuntime(
            JavaVersionRef(McJarsApi.javaComponent(javaMajor), javaMajor),
        ) { p ->
            onProgress(CreateProgress(CreateStage.JAVA, p.fraction))
        }

        install(dir, build, onProgress)

        onProgress(CreateProgress(CreateStage.FINISHING, null))
        // With no launch target the whole creation fails, which also removes the directory.
        val launch = detectLaunchTarget(dir)
            ?: throw UserFacingException(
                UiText.of(HostingStrings.noServerJar, request.software.name),
            )

        val port = pickPort()
        ServerProperties.write(
            dir.resolve("server.properties"),
            ServerPropertiesSpec(
                port = port,
                motd = request.motd,
                maxPlayers = request.maxPlayers,
                gamemode = request.gamemode,
                difficulty = request.difficulty,
                onlineMode = request.onlineMode,
            ).toMap(),
        )
        Eula.accept(dir, request.eulaAccepted)

        // minecraftVersion prefers the build's reported version and falls back to the requested id
        // only when that is empty.
        val server = LocalServer(
            id = id,
            name = name,
            software = request.software.id,
            softwareName = request.software.name,
            minecraftVersion = build.versionId.ifEmpty { request.version.id },
            build = build.name,
            loaderVersion = build.projectVersionId,
            javaMajor = javaMajor,
            memoryMb = request.memoryMb,
            port = port,
            maxPlayers = request.maxPlayers,
            motd = request.motd,
            gamemode = request.gamemode,
            difficulty = request.difficulty,
            onlineMode = request.onlineMode,
            launch = launch,
            createdAt = System.currentTimeMillis(),
            eulaAcceptedAt = System.currentTimeMillis(),
        )
        save(server)
        return server
    } catch (t: Throwable) {
        // Best-effort cleanup so a failed install doesn't strand a half-built
        // server directory on disk.
        runCatching { FileTrees.deleteRecursively(dir) }
        // Throwable also covers coroutine cancellation, so a cancelled creation is cleaned up as
        // well; runCatching drops cleanup errors so the original one propagates.
        throw t
    }
}
