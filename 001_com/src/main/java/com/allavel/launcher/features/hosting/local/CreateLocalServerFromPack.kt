/*
 * Builds a local server from pack files the caller supplies rather than from a fetched build. It
 * reports progress as JAVA (with fractions from the runtime download), UNPACKING and FINISHING,
 * with no PREPARING stage. Server settings do not come from the request but are fixed, and the
 * same values go into both server.properties and the saved record. As in the build path,
 * everything after the directory is chosen runs in one try block whose failure deletes the
 * directory.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.game.model.JavaVersionRef
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Files

/**
 * Installs the pack contents from [PackServerRequest.source] (a directory or a
 * zip archive) into the server directory instead of fetching a build from
 * mcjars. Java is provisioned, a server port picked, EULA accepted, launch
 * target detected and the server registered — mirroring [LocalServerManager.createLocalServer].
 */
internal suspend fun LocalServerManager.createLocalServerFromPack(
    request: PackServerRequest,
    onProgress: (CreateProgress) -> Unit,
): LocalServer {
    // Both guards run before an id or directory exists, so a rejected request leaves nothing on
    // disk.
    if (!request.eulaAccepted) throw EulaNotAcceptedException()
    val name = request.name.trim()
    if (name.isEmpty()) throw UserFacingException(UiText.of(HostingStrings.nameRequired))

    val id = newId(name)
    val dir = serverDir(id)

    try {
        Files.createDirectories(dir)

        onProgress(CreateProgress(CreateStage.JAVA, null))
        // The request's Java major is used directly; unlike the build path there is no default.
        javaRuntimes.ensureRuntime(
            JavaVersionRef(McJarsApi.javaComponent(request.javaMajor), request.javaMajor),
        ) { p ->
            onProgress(CreateProgress(CreateStage.JAVA, p.fraction))
        }

        onProgress(CreateProgress(CreateStage.UNPACKING, null))
        val src = request.source
        // A directory source is copied; any other path is handled as a zip, so a file that is not
        // a valid zip fails inside the try and triggers cleanup.
        if (Files.isDirectory(src)) {
            FileTrees.copyRecursively(src, dir)
        } else {
            Archives.extractZip(src, dir)
        }

        onProgress(CreateProgress(CreateStage.FINISHING, null))
        val launch = detectLaunchTarget(dir)
            ?: throw UserFacingException(
                UiText.of(HostingStrings.noServerJar, request.softwareName),
            )

        val port = pickPort()
        // Fixed settings: the MOTD is the server name, 20 players, survival, easy, online mode on.
        // Changing one here means changing the matching LocalServer field below too.
        ServerProperties.write(
            dir.resolve("server.properties"),
            ServerPropertiesSpec(
                port = port,
                motd = name,
                maxPlayers = 20,
                gamemode = "survival",
                difficulty = "easy",
                onlineMode = true,
            ).toMap(),
        )
        Eula.accept(dir, request.eulaAccepted)

        // One timestamp is read once and shared, so createdAt and eulaAcceptedAt are identical.
        val now = System.currentTimeMillis()
        val server = LocalServer(
            id = id,
            name = name,
            software = request.software,
            softwareName = request.softwareName,
            minecraftVersion = request.minecraftVersion,
            build = request.build,
            loaderVersion = request.loaderVersion,
            javaMajor = request.javaMajor,
            memoryMb = request.memoryMb,
            port = port,
            maxPlayers = 20,
            motd = name,
            gamemode = "survival",
            difficulty = "easy",
            onlineMode = true,
            launch = launch,
            createdAt = now,
            eulaAcceptedAt = now,
        )
        save(server)
        return server
    } catch (t: Throwable) {
        // Best-effort cleanup so a failed install doesn't strand a half-built
        // server directory on disk.
        runCatching { FileTrees.deleteRecursively(dir) }
        // Cleanup errors are discarded by runCatching so the original failure is rethrown
        // unchanged.
        throw t
    }
}
