package com.allavel.launcher.features.home

import com.allavel.launcher.core.net.getJson
import com.allavel.launcher.core.net.getWithRetry
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.net.requireSuccess
import io.ktor.client.HttpClient
import kotlinx.serialization.Serializable
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Actualités officielles Minecraft : le fil (`javaPatchNotes.json`) ne contient pas le corps ;
 * chaque corps vit dans son propre fichier (`body`). On pagine donc : [patchNotes] renvoie
 * l'index (mis en cache disque + en mémoire), et [body] charge le détail à la demande.
 */
class MojangNews(
    private val http: HttpClient,
    private val cacheDir: Path,
    private val indexUrl: String = INDEX_URL,
) {
    private val mutex = Mutex()

    @Volatile
    private var cached: List<PatchNote>? = null

    /** L'index des actualités (versions), triées par ordre décroissant. */
    suspend fun patchNotes(forceRefresh: Boolean = false): List<PatchNote> {
        if (!forceRefresh) cached?.let { return it }
        return withContext(Dispatchers.Default) {
            mutex.withLock { load(forceRefresh) }
        }
    }

    private suspend fun load(forceRefresh: Boolean): List<PatchNote> {
        // Checked again under the lock: callers that queued behind a load get its result instead
        // of fetching a second time.
        if (!forceRefresh) cached?.let { return it }
        val file = cacheDir.resolve("javaPatchNotes.json")
        val etagFile = cacheDir.resolve("javaPatchNotes.etag")

        val raw: List<PatchNote> = try {
            val etag = withContext(Dispatchers.IO) {
                // An ETag is sent only when the cached file also exists, so a 304 always has a
                // body to read back.
                if (Files.exists(file) && Files.exists(etagFile)) Files.readString(etagFile).trim().ifBlank { null } else null
            }
            val response = http.getWithRetry(indexUrl) {
                etag?.let { header("If-None-Match", it) }
            }
            val body = if (etag != null && response.status == HttpStatusCode.NotModified) {
                withContext(Dispatchers.IO) { Files.readString(file) }
            } else {
                val text = response.requireSuccess().bodyAsText()
                withContext(Dispatchers.IO) {
                    Files.createDirectories(cacheDir)
                    Files.writeString(file, text)
                    val newEtag = response.headers["ETag"]
                    // Drop the old ETag once the file is rewritten. Otherwise a later 304 for the
                    // old content would be served from a file that now holds different text.
                    if (newEtag != null) Files.writeString(etagFile, newEtag) else Files.deleteIfExists(etagFile)
                }
                text
            }
            launcherJson.decodeFromString(PatchNotesIndex.serializer(), body).entries
        } catch (e: IOException) {
            // Hors ligne : on retombe sur la copie disque si elle existe.
            withContext(Dispatchers.IO) {
                if (Files.exists(file)) {
                    launcherJson.decodeFromString(PatchNotesIndex.serializer(), Files.readString(file)).entries
                } else throw e
            }
        }

        // The cache is set only after a successful load. If the request fails and no disk copy
        // exists, the error is rethrown and `cached` stays null.
        return raw.sortedByDescending { it.date }.also { cached = it }
    }

    /** Corps [note] (fetch du fichier dédié, non mis en cache). */
    suspend fun body(note: PatchNote): String = withContext(Dispatchers.Default) {
        // Not cached: every call fetches again. Bodies sit beside the index (`<base>/v2/`).
        http.getJson<PatchNoteBody>("${indexUrl.substringBeforeLast('/')}/${note.contentPath}").body
    }

    companion object {
        const val BASE = "https://launchercontent.mojang.com"
        const val INDEX_URL = "$BASE/v2/javaPatchNotes.json"
    }
}

/**
 * A missing body field decodes to the default instead of failing.
 */
@Serializable
private data class PatchNoteBody(val body: String = "")

/**
 * Missing keys decode as version 2 with no entries.
 */
@Serializable
private data class PatchNotesIndex(
    val version: Int = 2,
    val entries: List<PatchNote> = emptyList(),
)
