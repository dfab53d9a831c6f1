package com.allavel.launcher.features.cloud.api

import java.io.OutputStream
import java.nio.file.Path

/**
 * File operations on a cloud server.
 */
interface FilesBackend {
    /** Lists the entries of [dir]. */
    suspend fun list(
        id: String,
        dir: String,
    ): List<RemoteFile>

    /** Reads [path] as text, up to [maxBytes]. */
    suspend fun readText(
        id: String,
        path: String,
        maxBytes: Int,
    ): String

    /** Writes [content] to [path]. */
    suspend fun writeText(
        id: String,
        path: String,
        content: String,
    ): Boolean

    /** Uploads the local file [local] to [path]. */
    suspend fun upload(
        id: String,
        path: String,
        local: Path,
    )

    /** Streams [path] into [out], at most [maxBytes] (4 GiB by default).
     *  [onProgress] receives the progress; by default it does nothing. */
    suspend fun download(
        id: String,
        path: String,
        out: OutputStream,
        maxBytes: Long = 4L * 1024 * 1024 * 1024,
        onProgress: (bytesRead: Long, bytesTotal: Long?) -> Unit = { _, _ -> },
    ): Long

    /** Creates the folder [name] in [dir]. */
    suspend fun mkdir(
        id: String,
        dir: String,
        name: String,
    )

    /** Renames or moves [from] to [to]. */
    suspend fun move(
        id: String,
        from: String,
        to: String,
    )

    /** Deletes [names], all under [dir]. */
    suspend fun delete(
        id: String,
        dir: String,
        names: List<String>,
    )

    /** Compresses [names] under [dir] into [archive]. */
    suspend fun compress(
        id: String,
        dir: String,
        names: List<String>,
        archive: String,
    ): String

    /** Extracts the archive [name] in [dir]. */
    suspend fun decompress(
        id: String,
        dir: String,
        name: String,
    )
}
