/*
 * Maps the file-manager operations onto requests under a server's "files" route on the panel's
 * Application API. Calls whose input fits in query parameters go through panel.client, and calls
 * that carry a JSON body go through panel.send. Uploads and downloads take two steps: a JSON call
 * returns a signed URL through signedUrl, and the bytes then move over panel.upload or
 * panel.client.downloadExternal. Paths and names pass through RemotePaths helpers before they are
 * placed in a request or a JSON body.
 */
package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.api.CloudClient
import com.allavel.launcher.features.cloud.api.FilesBackend
import com.allavel.launcher.features.cloud.api.RemoteFile
import com.allavel.launcher.features.cloud.api.RemotePaths
import com.allavel.launcher.features.cloud.api.bool
import com.allavel.launcher.features.cloud.api.long_
import com.allavel.launcher.features.cloud.api.string

import io.ktor.http.HttpMethod

import java.io.OutputStream
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * File-manager backend on the panel's Application API. Signed transfer URLs
 * are requested anew for every upload and download.
 */
class PanelFilesBackend(private val panel: PanelApi) : FilesBackend {

    /**
     * Adds "files" and the given segments to the server's route, so route(id, "list") calls
     * panel.server(id, "files", "list").
     */
    private fun route(id: String, vararg parts: String) = panel.server(id, "files", *parts)

    override suspend fun list(id: String, dir: String): List<RemoteFile> {
        // The response is capped at 4_194_304 bytes (4 MiB) to bound the cost of listing large
        // folders.
        val body = panel.client.json(
            CloudClient.Call(
                HttpMethod.Get,
                route(id, "list"),
                listOf("directory" to RemotePaths.absolute(dir)),
                maxBody = 4_194_304,
            )
        )
        val rows = PanelJson.list(body, "files")
        // Refuse folders with more than 5000 entries.
        if (rows.size > 5_000) {
            throw CloudApiException(200, "E_TOO_MANY", "The folder has more than 5000 entries")
        }
        // Rows without a name or with an unsafe name are dropped rather than failing the listing.
        // The sort puts directories first because false sorts before true, then orders by
        // lowercased name, so "b/", "A.txt", "a/" become "a/", "b/", "A.txt".
        return rows.mapNotNull { row ->
            val name = row.string("name") ?: return@mapNotNull null
            // Skip entries whose names aren't safe.
            if (!RemotePaths.isSafeName(name)) return@mapNotNull null

            // A negative reported size is clamped to 0, and a missing size also becomes 0.
            RemoteFile(
                name = name,
                // Prefer is_file; fall back to is_directory, else treat it as a file.
                isDirectory = row.bool("is_file")?.let { !it } ?: (row.bool("is_directory") ?: false),
                isSymlink = row.bool("is_symlink") ?: false,
                size = (row.long_("size") ?: 0L).coerceAtLeast(0L),
                modifiedAt = row.string("modified_at"),
                mime = row.string("mimetype") ?: row.string("mime"),
            )
        }.sortedWith(compareBy<RemoteFile> { !it.isDirectory }.thenBy { it.name.lowercase() })
    }

    override suspend fun readText(id: String, path: String, maxBytes: Int): String {
        val ans = panel.client.call(
            CloudClient.Call(
                HttpMethod.Get,
                route(id, "contents"),
                listOf("file" to RemotePaths.absolute(path)),
                maxBody = maxBytes,
                accept = "text/plain",
            )
        )
        // The body is returned unchanged; its size is bounded only by the caller's maxBytes passed
        // as maxBody.
        return ans.body
    }

    override suspend fun writeText(id: String, path: String, content: String): Boolean {
        // The limit counts UTF-16 chars, not encoded bytes, so multi-byte text can exceed
        // 2_097_152 bytes on the wire.
        if (content.length > 2_097_152) throw IllegalArgumentException("File too large to save")
        // The answer is not inspected; report false.
        panel.client.call(
            CloudClient.Call(
                HttpMethod.Post,
                route(id, "write"),
                listOf("file" to RemotePaths.absolute(path)),
                text = content,
                timeoutMs = 120_000L,
                accept = "*/*",
            )
        )
        return false
    }

    override suspend fun upload(id: String, path: String, local: Path) {
        // An empty path is rejected before RemotePaths.require sees it, and the upload URL is not
        // requested.
        require(path.isNotEmpty()) { "Unsafe server path" }
        RemotePaths.require(path)
        // 1) Get a signed upload URL.
        val j = panel.client.json(CloudClient.Call(HttpMethod.Get, route(id, "upload")))
        val base = signedUrl(j) ?: throw CloudApiException(200, "E_BAD_JSON", "The panel sent no upload URL")
        // 2) The parent dir is a query parameter, the file part keeps the name.
        val abs = RemotePaths.absolute(RemotePaths.parent(path))
        // Keeps an existing query intact: a base that already has "?token=..." gets
        // "&directory=...", otherwise "?directory=...". URLEncoder turns "/a b" into "%2Fa+b".
        val joinChar = if (base.contains('?')) "&" else "?"
        val uploadUrl = base + joinChar + "directory=" + URLEncoder.encode(abs, Charsets.UTF_8)

        val wantedName = RemotePaths.name(path)
        // The panel takes the stored name from the uploaded file's own name, so a local file whose
        // name already matches is sent directly without copying.
        if (local.fileName.toString() == wantedName) {
            panel.upload(uploadUrl, local)
            return
        }
        // Upload a copy carrying the target name from a temporary directory.
        val tmpDir = withContext(Dispatchers.IO) { Files.createTempDirectory("enz-upload") }
        val named = tmpDir.resolve(wantedName)
        try {
            withContext(Dispatchers.IO) { Files.copy(local, named) }
            panel.upload(uploadUrl, named)
        } finally {
            withContext(Dispatchers.IO) {
                // The copy is deleted before its directory because deleteIfExists cannot remove a
                // non-empty directory. runCatching keeps a cleanup error from replacing an
                // exception raised by the upload.
                runCatching { Files.deleteIfExists(named); Files.deleteIfExists(tmpDir) }
            }
        }
    }

    override suspend fun download(
        id: String,
        path: String,
        out: OutputStream,
        maxBytes: Long,
        onProgress: (read: Long, total: Long?) -> Unit,
    ): Long {
        val j = panel.client.json(
            CloudClient.Call(
                HttpMethod.Get,
                route(id, "download"),
                listOf("file" to RemotePaths.absolute(path)),
            )
        )
        val url = signedUrl(j) ?: throw CloudApiException(200, "E_BAD_JSON", "The panel sent no download URL")
        // The signed URL is fetched anew for this call, and the result of downloadExternal is
        // returned unchanged.
        return panel.client.downloadExternal(url, out, maxBytes, onProgress)
    }

    override suspend fun mkdir(id: String, dir: String, name: String) {
        panel.send(
            HttpMethod.Post, route(id, "create-folder"),
            buildJsonObject {
                put("root", RemotePaths.absolute(dir))
                // The folder name goes through requireName while the parent dir is only made
                // absolute, so a bad name stops the call before it is sent.
                put("name", RemotePaths.requireName(name))
            },
        )
    }

    override suspend fun move(id: String, from: String, to: String) {
        // Moving a path onto itself is rejected before any request.
        require(from.isNotEmpty() && to.isNotEmpty() && from != to) { "Failed requirement." }
        // Both paths are sent whole, relative to the root "/".
        panel.send(
            HttpMethod.Put, route(id, "rename"),
            buildJsonObject {
                put("root", "/")
                putJsonArray("files") {
                    // Because root is "/", each path must be complete, and both are checked with
                    // RemotePaths.require.
                    addJsonObject { put("from", RemotePaths.require(from)); put("to", RemotePaths.require(to)) }
                }
            },
        )
    }

    override suspend fun delete(id: String, dir: String, names: List<String>) {
        require(names.isNotEmpty()) { "Failed requirement." }
        panel.send(
            HttpMethod.Post, route(id, "delete"),
            buildJsonObject {
                put("root", RemotePaths.absolute(dir))
                // Names are sent relative to root, one array entry each, and each name passes
                // through requireName before the request is made.
                putJsonArray("files") { names.forEach { add(RemotePaths.requireName(it)) } }
            },
        )
    }

    // --- Archive ops ----------------------------------------------------------

    /** Asks the panel to pack [names] under [dir] into an archive. Returns the
     *  name the panel reports for it, or [archive] if the answer carries none. */
    override suspend fun compress(id: String, dir: String, names: List<String>, archive: String): String {
        require(names.isNotEmpty()) { "Failed requirement." }
        // The extra 300_000L argument to send is more than writeText's 120_000L timeoutMs, and
        // decompress passes twice as much.
        val body = panel.send(
            HttpMethod.Post, route(id, "compress"),
            buildJsonObject {
                put("root", RemotePaths.absolute(dir))
                putJsonArray("files") { names.forEach { add(RemotePaths.requireName(it)) } }
            },
            300_000L,
        )
        // Trust the reported name when present, else fall back to the requested one.
        return PanelJson.unwrap(body)?.string("name") ?: archive
    }

    /** Asks the panel to unpack the archive [name] found under [dir]. */
    override suspend fun decompress(id: String, dir: String, name: String) {
        // The name is checked with isArchive before any request is sent, so a non-archive fails
        // locally with IllegalArgumentException.
        if (!RemotePaths.isArchive(name)) throw IllegalArgumentException("Not an archive")
        panel.send(
            HttpMethod.Post, route(id, "decompress"),
            buildJsonObject { put("root", RemotePaths.absolute(dir)); put("file", RemotePaths.requireName(name)) },
            600_000L,
        )
    }
}
