package com.allavel.launcher.features.hosting.local

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

class LocalServerManager(private val context: Context) {
    private val filesDir: File = context.filesDir
    private val baseDir = File(filesDir, "local-servers")
    private val mc = Minecraft()
    private val http: HttpClient? = HttpClient(CIO) {
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout) {
            connectTimeoutMillis = 30_000
            requestTimeoutMillis = 60_000
        }
        followRedirects = true
    }

    companion object {
        /** Looks up a player name at Mojang. Null if the name is invalid or unknown there. */
        suspend fun mojangProfile(http: HttpClient, name: String): Pair<String, String>? {
            // The name goes into the URL path, so it is validated first.
            if (!PlayerLists.isValidName(name)) return null
            val resp = http.get("https://api.mojang.com/users/profiles/minecraft/$name")
            return when (resp.status.value) {
                200 -> PlayerLists.parseProfile(resp.bodyAsText())
                // Only these statuses mean the name is unknown. Any other status throws, so a
                // failed lookup is never read as a missing player.
                404, 204 -> null
                else -> throw java.io.IOException("Mojang profile lookup: HTTP ${resp.status.value}")
            }
        }

        /**
         * Finds how to launch the server in [dir]: the newest generated args file
         * under a Forge or NeoForge libraries root, else `server.jar`, else the
         * only other jar in the directory.
         */
        fun launchTarget(dir: Path, windows: Boolean): LaunchTarget? {
            val argsName = if (windows) "win_args.txt" else "unix_args.txt"
            // Checks the NeoForge and the Forge library roots in turn.
            for (loaderDirRel in listOf(
                "libraries/net/neoforged/neoforge",
                "libraries/net/neoforged/forge",
                "libraries/net/minecraftforge/forge",
            )) {
                val loaderDir = dir.resolve(loaderDirRel)
                if (!Files.isDirectory(loaderDir)) continue
                // Each entry under the loader root is taken as a version directory. When several
                // versions carry an args file, the most recently modified one wins. Files.list
                // holds the directory open until closed, so the stream is consumed inside use.
                val argsFile = Files.list(loaderDir).use { it.toList() }
                    .map { it.resolve(argsName) }
                    .filter { Files.isRegularFile(it) }
                    .maxByOrNull { Files.getLastModifiedTime(it).toMillis() }
                if (argsFile != null) {
                    // The path is relative to dir and uses forward slashes on every host, e.g.
                    // libraries/net/minecraftforge/forge/<version>/unix_args.txt.
                    return LaunchTarget(
                        argsFile = dir.relativize(argsFile).toString().replace('\\', '/'),
                    )
                }
            }
            if (Files.isRegularFile(dir.resolve("server.jar"))) {
                return LaunchTarget(jar = "server.jar")
            }
            // Jars whose names start with minecraft_server are left out. With zero or several
            // candidates, singleOrNull gives null and no target is chosen.
            return Files.list(dir).use { it.toList() }
                .filter { it.name.endsWith(".jar") && !it.name.startsWith("minecraft_server") }
                .singleOrNull()?.let { LaunchTarget(jar = it.name) }
        }

        /** A quarter of the total memory, clamped to 2048..6144 MB and rounded down to 512 MB. */
        fun recommendedMemoryMb(totalMb: Int): Int =
            (totalMb / 4).coerceIn(2048, 6144) / 512 * 512

        /** Total memory minus 3072 MB, at least 2048 MB, rounded down to 512 MB. */
        fun maxMemoryMb(totalMb: Int): Int =
            (totalMb - 3072).coerceAtLeast(2048) / 512 * 512
    }
}

/** Either a server jar or a generated args file to launch the server with. */
data class LaunchTarget(val jar: String? = null, val argsFile: String? = null)
