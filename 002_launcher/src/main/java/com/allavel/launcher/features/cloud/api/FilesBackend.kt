package com.allavel.launcher.features.cloud.api

import java.io.OutputStream
import java.nio.file.Path

/**
 * The file operations the Files screen runs against a server.
 */
interface FilesBackend {
    /**
     * Every method takes the server id first; paths are on the server, while upload's `local` is
     * on this machine.
     */
    suspend fun list(id: String, dir: String): List<RemoteFile>

    /** At most maxBytes of a file's content. */
    suspend fun readText(id: String, path: String, maxBytes: Int): String

    /** Save edited text back to a file. */
    suspend fun writeText(id: String, path: String, content: String): Boolean

    suspend fun upload(id: String, path: String, local: Path)

    /** Write a file's content into `out`, reporting progress; returns the
     *  number of bytes downloaded. */
    suspend fun download(
        id: String,
        path: String,
        out: OutputStream,
        maxBytes: Long = 4L * 1024 * 1024 * 1024,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> },
    ): Long
    suspend fun mkdir(id: String, dir: String, name: String)
    suspend fun move(id: String, from: String, to: String)
    /**
     * delete and compress take names within dir, so one call can cover several entries.
     */
    suspend fun delete(id: String, dir: String, names: List<String>)
    suspend fun compress(id: String, dir: String, names: List<String>, archive: String): String
    suspend fun decompress(id: String, dir: String, name: String)
}
