package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * File manager: list / read / write, transfer (upload, download) and operate (folder,
 * rename, move, delete, compress, decompress) through the server's files API. Paths and
 * names are validated with [RemotePaths] before they are sent.
 */
class FilesApi(private val client: CloudClient) : FilesBackend {

    /** One file call under the server's `files` route. */
    private fun route(id: String, vararg rest: String): ApiPath =
        ServersApi.path(id, "files", *rest)

    /** List a directory, directories-first then by name. */
    override suspend fun list(id: String, dir: String): List<RemoteFile> {
        // The byte cap applies to the raw response, before any JSON is decoded.
        val v = client.json(
            CloudClient.Call(
                method = HttpMethod.Get, path = route(id),
                query = listOf("directory" to RemotePaths.absolute(dir)),
                maxBody = MAX_LISTING_BYTES,
            ),
        )
        // The listing may come as a bare array or as an object holding a files array; any other
        // shape is an error.
        val arr = (v as? JsonArray) ?: (v as? JsonObject)?.array("files")
            ?: throw CloudApiException(200, "E_BAD_JSON", "File listing is not a list")
        // An oversized folder is refused whole rather than truncated, so callers never see a
        // silently partial listing.
        if (arr.size > MAX_ENTRIES) {
            throw CloudApiException(200, "E_TOO_MANY", "The folder has more than $MAX_ENTRIES entries")
        }
        return objects(arr).mapNotNull { o ->
            val name = o.string("name") ?: return@mapNotNull null
            // Entries whose names fail the safety check are skipped without error, so the result
            // can be shorter than the server's list.
            if (!RemotePaths.isSafeName(name)) return@mapNotNull null
            // An entry counts as a file when is_file is true; without is_file it is a file exactly
            // when is_directory is false. An entry carrying neither flag is dropped rather than
            // guessed.
            val isFile = o.bool("is_file") ?: !(o.bool("is_directory") ?: return@mapNotNull null)
            // A negative or missing size is reported as 0.
            RemoteFile(
                name = name,
                isDirectory = !isFile,
                isSymlink = o.bool("is_symlink") == true,
                size = (o.long("size") ?: o.long("size_in_bytes") ?: 0L).coerceAtLeast(0L),
                modifiedAt = o.string("modified_at"),
                mime = o.string("mimetype") ?: o.string("mime"),
            )
        }.sortedWith(compareBy<RemoteFile> { !it.isDirectory }
            .thenBy { it.name.lowercase() })
    }

    /**
     * Read a text file, capped to [maxBytes]. The answer is expected as `text/plain`.
     */
    override suspend fun readText(id: String, path: String, maxBytes: Int): String {
        val body = client.call(
            CloudClient.Call(
                method = HttpMethod.Get, path = route(id, "contents"),
                query = listOf("file" to RemotePaths.require(path)),
                maxBody = maxBytes,
                accept = "text/plain",
            ),
        ).body
        return body
    }

    /**
     * Save a text file (edit/create). The size cap is enforced before sending. Returns true
     * if the server answered with `pending`, i.e. the write was deferred.
     */
    override suspend fun writeText(id: String, path: String, content: String): Boolean {
        // This counts UTF-16 chars, not bytes, so the encoded body can exceed MAX_WRITE_CHARS
        // bytes when the text is not ASCII.
        if (content.length > MAX_WRITE_CHARS) throw IllegalArgumentException("File too large to save")
        val body = buildJsonObject {
            put("file", RemotePaths.require(path))
            put("content", content)
        }
        // 120 s request timeout for the save.
        return client.post(route(id, "contents"), body, timeoutMs = 120_000L).bool("pending") == true
    }

    /**
     * Upload a local file to [path]. The local size is read first and refused above
     * [PROXY_MAX_BYTES]; the upload counts as done only when the server answers `ok` with
     * the same byte count.
     */
    override suspend fun upload(id: String, path: String, local: Path) {
        RemotePaths.require(path)
        // Files.size blocks, so it runs on the IO dispatcher; a missing local file fails here
        // before any request.
        val size = withContext(Dispatchers.IO) { Files.size(local) }
        // Fail fast before sending content the server will refuse.
        if (size > PROXY_MAX_BYTES) throw CloudTooLargeException(PROXY_MAX_BYTES)
        val o = client.obj(
            CloudClient.Call(
                method = HttpMethod.Put,
                path = route(id, "upload"),
                query = listOf("file" to path),
                file = local,
                timeoutMs = 300_000L,
            ),
        )
        // A reply without a bytes field gives null, which never equals size, so a missing count
        // fails the upload just like a wrong count.
        val confirmed = o.bool("ok") == true && o.long("bytes") == size
        if (!confirmed) {
            throw CloudApiException(200, "E_UPLOAD", "The upload of $path was not confirmed")
        }
    }

    /**
     * Download a file into [out] with a byte cap of [maxBytes], reporting progress via
     * [onProgress]. Returns the stored byte total.
     */
    override suspend fun download(
        id: String,
        path: String,
        out: OutputStream,
        maxBytes: Long,
        onProgress: (Long, Long?) -> Unit,
    ): Long =
        client.download(
            CloudClient.Call(
                method = HttpMethod.Get, path = route(id, "raw"),
                query = listOf("file" to RemotePaths.require(path), "download" to "true"),
                accept = "*/*", timeoutMs = 300_000L,
            ),
            out, maxBytes, onProgress,
        )

    // -- Operate ------------------------------------------------------------

    /** Create a folder in [dir]. The leaf name is validated before it is sent. */
    override suspend fun mkdir(id: String, dir: String, name: String) {
        val body = buildJsonObject {
            put("action", "mkdir")
            put("root", RemotePaths.absolute(dir))
            put("name", RemotePaths.requireName(name))
        }
        operation(id, body)
    }

    /**
     * Rename or move a file/folder. Both paths go through [RemotePaths.require] and are
     * sent relative to the root `/`.
     */
    override suspend fun move(id: String, from: String, to: String) {
        // The from != to check compares the raw strings before validation, so two spellings of the
        // same path pass it.
        require(from.isNotEmpty() && to.isNotEmpty() && from != to)
        val body = buildJsonObject {
            put("action", "rename")
            // The root is "/" because from and to are sent as full paths, not names under a
            // folder.
            put("root", "/")
            put("from", RemotePaths.require(from))
            put("to", RemotePaths.require(to))
        }
        operation(id, body)
    }

    /**
     * Delete files/folders in [dir]. The names are children of [dir], so they are validated
     * as plain leaf names.
     */
    override suspend fun delete(id: String, dir: String, names: List<String>) {
        require(names.isNotEmpty())
        val body = buildJsonObject {
            put("root", RemotePaths.absolute(dir))
            putJsonArray("files") { names.forEach { add(RemotePaths.requireName(it)) } }
        }
        val o = client.post(route(id, "delete"), body)
        // The delete confirms with {"ok":true}; anything else is an error.
        if (o.bool("ok") != true) {
            // The status is 200 because the HTTP call succeeded and only the body failed to
            // confirm.
            throw CloudApiException(200, "E_DELETE", "The delete was not confirmed")
        }
    }

    /**
     * Compress [names] in [dir] into a `.zip` archive named [archive]. Returns the archive
     * name the server reports, or [archive] if it reports none.
     */
    override suspend fun compress(id: String, dir: String, names: List<String>, archive: String): String {
        // The suffix check is case-sensitive, so a name ending in ".ZIP" is refused.
        require(names.isNotEmpty() && archive.endsWith(".zip"))
        val body = buildJsonObject {
            put("root", RemotePaths.absolute(dir))
            putJsonArray("files") { names.forEach { add(RemotePaths.requireName(it)) } }
            put("name", RemotePaths.requireName(archive))
        }
        val resp = client.post(
            route(id, "compress"), body, timeoutMs = 300_000L,
        )
        return resp.string("archive") ?: archive
    }

    /**
     * Extract an existing archive in [dir]. The archive leaf name is validated like every
     * other child name.
     */
    override suspend fun decompress(id: String, dir: String, name: String) {
        require(RemotePaths.isArchive(name)) { "Not an archive" }
        val body = buildJsonObject {
            put("root", RemotePaths.absolute(dir))
            put("file", RemotePaths.requireName(name))
        }
        client.send(
            HttpMethod.Post, route(id, "decompress"), body = body,
            timeoutMs = 600_000L,
        )
    }

    /**
     * Folder/rename POST that must be confirmed with `{"ok": true}`.
     */
    private suspend fun operation(id: String, body: JsonObject) {
        val o = client.post(route(id), body)
        if (o.bool("ok") != true) {
            // The status is 200 because the HTTP call succeeded and only the body failed to
            // confirm.
            throw CloudApiException(200, "E_FILES", "The file operation was not confirmed")
        }
    }

    /**
     * For example, PROXY_MAX_BYTES is 64 × 1024 × 1024 = 67,108,864 bytes, and MAX_LISTING_BYTES
     * is 4,194,304 bytes.
     */
    companion object {
        /** Largest file accepted for upload (64 MiB). */
        const val PROXY_MAX_BYTES = 64L * 1024 * 1024

        /** Download size ceiling (4 GiB). */
        const val MAX_DOWNLOAD_BYTES = 4L * 1024 * 1024 * 1024

        /** Refuse a larger directory listing before decoding it. */
        const val MAX_LISTING_BYTES = 4 * 1024 * 1024

        /**
         * Listings with more entries than this are refused in full.
         */
        const val MAX_ENTRIES = 5_000

        /** The editor's save ceiling. */
        const val MAX_WRITE_CHARS = 2 * 1024 * 1024
    }
}
