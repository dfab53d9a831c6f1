package com.allavel.launcher.features.modpacks.share

import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.encodeURLPathPart
import io.ktor.utils.io.readAvailable
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlin.io.path.name

/**
 * Télécharge le partage [code] vers [target] et vérifie son SHA-256 contre l'en-tête du serveur
 * et [expectedSha256] s'il est renseigné.
 */
internal suspend fun ShareClient.downloadShare(
    target: Path,
    code: String,
    expectedSha256: String,
    onBytes: (Long) -> Unit,
): Path {
    Files.createDirectories(target.toAbsolutePath().parent)
    // Data goes to a ".part" sibling first, so target is replaced only after the hash check
    // passes.
    val tmp = target.resolveSibling(target.name + ".part")
    val digest = MessageDigest.getInstance("SHA-256")
    val live = http.prepareGet("${baseUrl()}/v1/shares/${code.encodeURLPathPart()}/download") {
        // Long.MAX_VALUE lifts the request timeout so a slow transfer within the size limit is not
        // cut off.
        timeout { requestTimeoutMillis = Long.MAX_VALUE }
    }.execute { response ->
        check(response)
        val ch = response.bodyAsChannel()
        Files.newOutputStream(tmp).use { out ->
            val buf = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val n = ch.readAvailable(buf, 0, buf.size)
                if (n < 0) break
                // A zero-byte read is not the end of the body; retry until the channel reports
                // closed.
                if (n == 0) {
                    if (ch.isClosedForRead) break
                    continue
                }
                out.write(buf, 0, n)
                digest.update(buf, 0, n)
                total += n
                // Limite de 50 Mo
                if (total > 50L * 1024 * 1024) {
                    // Aborts as soon as total passes 52,428,800 bytes (50 × 1024 × 1024).
                    throw UserFacingException(UiText.of(ModpacksStrings.tooLargeToShare, 50L))
                }
                onBytes(total)
            }
        }
        response.headers["X-Content-SHA256"]
    }
    val actual = Hashing.toHex(digest.digest())
    // Blank or missing hashes are skipped, so with neither present no check runs; hex case is
    // ignored.
    val expected = listOfNotNull(live, expectedSha256).filter { it.isNotBlank() }
    if (expected.any { !it.equals(actual, ignoreCase = true) }) {
        Files.deleteIfExists(tmp)
        throw UserFacingException(UiText.of(ModpacksStrings.shareHashMismatch, code))
    }
    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
    return target
}
