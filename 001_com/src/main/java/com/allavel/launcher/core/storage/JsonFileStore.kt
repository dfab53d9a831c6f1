package com.allavel.launcher.core.storage

import com.allavel.launcher.core.net.prettyJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * A JSON-file-backed persisted state holder. The in-memory [state] flow is authoritative after [load];
 * every mutation rewrites the file atomically. Loads are **corruption-tolerant** (a bad file becomes a
 * `*.corrupt-<stamp>` backup and we fall back to [default]) and **transient-IO-tolerant** (a read that
 * fails is retried, and if it never succeeds we run on in-memory defaults but keep the file). When
 * [lastGood] is set, every successful load keeps a copy of the raw file.
 */
class JsonFileStore<T>(
    file: Path,
    private val serializer: KSerializer<T>,
    private val json: Json = prettyJson,
    // When set, every successful load keeps a copy of the raw text here.
    private val lastGood: Path? = null,
    // How the file's bytes are read.
    private val readBytes: (Path) -> ByteArray = { Files.readAllBytes(it) },
    private val default: () -> T,
) {
    /** The JSON file. */
    val path: Path = file

    // Logged under the class, not per type argument, so every store shares one logger.
    private val log = LoggerFactory.getLogger(JsonFileStore::class.java)

    // One lock guards the whole get-modify-set cycle.
    private val lock = Any()

    // Both created on first access.
    private val flow by lazy { MutableStateFlow(load()) }

    val state: StateFlow<T> by lazy { flow.asStateFlow() }

    /** The backup a corrupt file was moved to by the last load, if any. */
    @Volatile
    private var setAside: Path? = null

    /**
     * The original file could not be read or moved aside and we are running on defaults, so the first
     * write must copy it to a `*.corrupt-<stamp>` backup before overwriting — so it is never destroyed silently.
     */
    @Volatile
    private var unsavedOriginal = false

    /**
     * The file exists but could not be read. Defaults run in memory until it can be read again, and a
     * write must not replace it: that would destroy whatever it holds.
     */
    @Volatile
    private var unreadableAtLoad = false

    // First read runs the lazy load, so it may touch the disk and retry a failing read.
    val value: T get() = flow.value

    fun update(transform: (T) -> T) =
        modify { current ->
            val next = transform(current)
            // The new value is both what is stored and what is returned.
            next to next
        }

    /**
     * Atomically read the current value, transform it, write it to the file, and return a side-result —
     * all under [lock]. [update] is this with the new value as side-result. If [transform] returns an
     * equal value, nothing is written or published.
     */
    fun <R> modify(transform: (T) -> Pair<T, R>): R =
        synchronized(lock) {
            // If the file was unreadable, try to read it again first; while it stays unreadable the
            // change is kept in memory only, because writing over it would destroy what it still holds.
            val writable = recoverIfUnreadable()
            val current = flow.value
            val (next, result) = transform(current)
            // Compared with equals, so a transform that returns an equal value causes no write and
            // no publish.
            if (next != current) {
                if (writable) {
                    writeFile(next)
                } else {
                    log.warn("{} is still unreadable; the change is kept in memory only and the file is not replaced", path)
                }
                // Published even when the file was not written, so readers see the edit while the
                // file keeps its old contents.
                flow.value = next
            }
            result
        }

    /**
     * If the last load could not read the file, re-read it. Returns false while it stays unreadable;
     * once it reads again, its stored value replaces the in-memory one and true is returned.
     */
    private fun recoverIfUnreadable(): Boolean {
        // Without this the flag could be read as false before the first load sets it.
        flow // the lazy load must have run before the flag is read
        if (!unreadableAtLoad) return true
        // Cleared so that load() can set it again; if it comes back true, the file is still
        // unreadable.
        unreadableAtLoad = false
        val reloaded = load()
        if (unreadableAtLoad) return false
        log.info("{} can be read again; applying changes to its stored value", path)
        // The reloaded file value replaces whatever was edited in memory while it was unreadable,
        // and the transform then runs on it.
        flow.value = reloaded
        return true
    }

    fun set(value: T) {
        // Goes through update, so setting a value equal to the current one writes nothing.
        update { value }
    }

    /** Write the current value to disk again. */
    fun persist() =
        synchronized(lock) {
            // While the file stays unreadable, persist does nothing, not even a write of defaults.
            if (recoverIfUnreadable()) {
                writeFile(flow.value)
            }
        }

    /** The `*.corrupt-<stamp>` copy of the original file, if the last load found one that needed setting aside. */
    val corruptBackup: Path? get() = flow.let { setAside }

    /**
     * True when the last [load] could not read this file **and it has not come back**. The file is
     * left untouched rather than overwritten — a read failure must not destroy configuration. The
     * value falls back to [default] in memory, and edits made while it is unreadable apply in memory
     * alone (see [modify]).
     */
    val loadFailedUnreadable: Boolean get() = flow.let { unreadableAtLoad }

    private fun load(): T {
        // A missing file sets no flag and writes nothing; the file first appears on the first
        // change or persist.
        if (!Files.exists(path)) return default()
        val text = readWithRetry()
        if (text == null) {
            // unreadable, give up; defaults still running, the file intact
            log.error("Could not read {}; using defaults for now and keeping the file until it can be backed up", path)
            unsavedOriginal = true
            unreadableAtLoad = true
            return default()
        }
        return try {
            // Any exception from decoding counts as corruption, including a value that the
            // serializer rejects.
            val loaded = json.decodeFromString(serializer, text)
            keepLastGood(text)
            loaded
        } catch (e: Exception) {
            // Corrupt: move it aside (a recoverable copy) and fall back to defaults so the store is usable.
            val backup = backupPath()
            log.error("Could not parse {}; moving it to {} and using defaults", path, backup, e)
            // The backup name uses a millisecond stamp, so a backup from the same millisecond is
            // replaced.
            runCatching { Files.move(path, backup, StandardCopyOption.REPLACE_EXISTING) }
                .onFailure { unsavedOriginal = true } // couldn't move it aside — back it up before the 1st save
                .onSuccess { setAside = backup }
            default()
        }
    }

    /** Keep the raw text that just parsed as this store's last-good copy — see [lastGood]. */
    private fun keepLastGood(text: String) {
        val target = lastGood ?: return
        runCatching {
            // Skip the write when the copy on disk already holds exactly this text.
            if (Files.isRegularFile(target) && Files.readAllBytes(target).decodeToString() == text) return
            // The temporary file sits beside the target, in the same directory.
            val tmp = target.resolveSibling("${target.fileName}.tmp")
            Files.writeString(tmp, text)
            AtomicFiles.replace(tmp, target)
        }.onFailure {
            // Best effort: a failed copy must not fail a load that already succeeded.
            log.warn("Could not keep a last-good copy of {}: {}", path, it.toString())
        }
    }

    /**
     * Read the file, retrying a failing read before giving up. Returns null when every attempt
     * failed or the file disappeared meanwhile.
     */
    @Suppress("detekt:MagicNumber") // a retry budget and its wait
    private fun readWithRetry(): String? {
        repeat(READ_ATTEMPTS) { attempt ->
            try {
                return readBytes(path).decodeToString()
            } catch (e: IOException) {
                if (!Files.exists(path)) return null // raced a concurrent removal — treat as absent
                log.warn("Reading {} failed (attempt {}): {}", path, attempt + 1, e.toString())
                // No wait after the last attempt: three attempts give at most two waits of 200 ms,
                // 400 ms in all.
                if (attempt < READ_ATTEMPTS - 1) Thread.sleep(200)
            }
        }
        return null
    }

    private fun backupPath(): Path = path.resolveSibling("${path.fileName}.corrupt-${System.currentTimeMillis()}")

    private fun writeFile(value: T) {
        // Our first write over an original we could not set aside: keep its raw bytes before they are replaced.
        if (unsavedOriginal && Files.exists(path)) {
            Files.copy(path, backupPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // Cleared after the first write whether or not the file existed, so the copy is made at
        // most once.
        unsavedOriginal = false
        // Lets a store whose directory does not exist yet write its first file.
        Files.createDirectories(path.parent)
        val tmp = path.resolveSibling("${path.fileName}.tmp")
        Files.writeString(tmp, json.encodeToString(serializer, value))
        AtomicFiles.replace(tmp, path)
    }

    private companion object {
        /** How many times a failing read is tried before the value falls back to defaults in memory. */
        @Deprecated("Retry budget of the file read")
        const val READ_ATTEMPTS = 3
    }
}
