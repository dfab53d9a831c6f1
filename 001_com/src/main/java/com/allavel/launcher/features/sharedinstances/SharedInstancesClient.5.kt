package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.ChecksumMismatchException
import com.allavel.launcher.core.net.DownloadException
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.HttpStatusException

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import java.nio.file.Files
import java.nio.file.Path

import kotlin.collections.listOfNotNull
import kotlin.text.Regex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Client for the shared-instances API. A failed download whose cause is an HTTP status surfaces as [AllavelApiException].
 */
class SharedInstancesClient(
    private val http: HttpClient,
    private val allavelBase: String,
    private val flavor: Flavor,
    private val downloader: Downloader,
) {

    /**
     * Upload one blob from [file] with an authenticated `PUT`, streaming the body from disk with the file's own size as its length.
     * A file larger than [CAP_BYTES] is refused with [SharedHashMismatchException].
     */
    @Suppress("ThrowsCount")
    suspend fun uploadBlob(token: String, code: String, sha256: String, file: Path) {
        // The hash goes straight into the route path, so anything else fails with
        // IllegalArgumentException before the file is touched.
        require(HEX64.matches(sha256))
        val declaredSize = withContext(Dispatchers.IO) { Files.size(file) }
        if (declaredSize > CAP_BYTES) throw SharedHashMismatchException(file.fileName.toString())
        AllavelHttp.ok(
            http.put(url("/${c(code)}/blobs/$sha256")) {
                bearerAuth(token)
                // The body is read lazily from disk rather than buffered in memory.
                setBody(
                    object : OutgoingContent.ReadChannelContent() {
                        // The length comes from the size read before the cap check, so the header
                        // and the check use the same figure.
                        override val contentLength: Long = declaredSize

                        // Each call opens a fresh stream on the file.
                        override fun readFrom(): ByteReadChannel = Files.newInputStream(file).toByteReadChannel()
                    },
                )
                timeout { configureUploadTimeout() }
            },
        )
    }

    /**
     * Download one blob to [target] through the shared [Downloader], verified against all three of its checksums. An entry with an
     * invalid sha256, an out-of-range size or a missing checksum is refused with [SharedHashMismatchException] before any network.
     */
    @Suppress("ThrowsCount")
    suspend fun downloadBlob(token: String, code: String, file: SharedFile, target: Path) {
        val sha256 = file.sha256
        if (sha256 == null || !HEX64.matches(sha256)) {
            throw SharedHashMismatchException(file.path)
        }
        val size = file.size
        // Zero-byte blobs pass; the upper bound is inclusive, so exactly CAP_BYTES is allowed.
        if (size !in 0L..CAP_BYTES) {
            throw SharedHashMismatchException(file.path)
        }
        val checksums =
            listOfNotNull(
                Checksum.sha1(file.sha1),
                Checksum.sha256(sha256),
                Checksum.sha512(file.sha512),
            )
        // listOfNotNull drops any checksum that came back null, so fewer than three means one was
        // absent and the download is refused.
        if (checksums.size != 3) {
            throw SharedHashMismatchException(file.path)
        }
        try {
            downloader.download(
                DownloadRequest(
                    url = url("/${c(code)}/blobs/$sha256"),
                    target = target,
                    checksums = checksums,
                    expectedSize = file.size,
                    headers = mapOf(HttpHeaders.Authorization to "Bearer $token"),
                ),
            )
        } catch (e: DownloadException) {
            // Only two causes are translated: an HTTP status becomes the parsed API error and a
            // checksum failure becomes a hash mismatch for this path; any other cause rethrows the
            // original DownloadException.
            when (val cause = e.cause) {
                is HttpStatusException -> throw AllavelApiException.parse(cause.status, cause.body)
                is ChecksumMismatchException -> throw SharedHashMismatchException(file.path)
                else -> throw e
            }
        }
    }

    /**
     * CAP_BYTES is 50 × 1024 × 1024 = 52,428,800 bytes (50 MiB), shared by upload and download.
     */
    companion object {
        /** The largest blob size accepted, in bytes. */
        private const val CAP_BYTES: Long = 52_428_800

        /** A bare lowercase 64-hex sha256 — the only shape accepted in a route path; anything else is refused before any network. */
        private val HEX64 = Regex("^[0-9a-f]{64}$")
    }
}
