package com.allavel.launcher.core.storage

import com.allavel.launcher.core.net.prettyJson
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * A persisted [StateFlow] backed by one JSON file.
 *
 * ### Invariants
 * - **Transactional** — mutations go through [update] or [modify]: they
 *   are serialized under one lock, the file is rewritten before the
 *   flow's value changes, and a state only reaches the file if it
 *   actually changes.
 * - **Atomic** — written to a temp sibling, then renamed over the target.
 * - **Never silently wrong** — an unparseable file is moved to
 *   `<file>.corrupt-<time>` before defaults take over, and a file that
 *   can't be read or moved is never overwritten until it has been backed
 *   up. A file that can't be read is not replaced at all until reading
 *   works again.
 * - **Thread-safe** — reads hit the flow; writes hold the lock.
 * - **Redundant** — a successfully parsed file is copied to [lastGood].
 */
class JsonFileStore<T>(
    val path: Path,
    private val serializer: KSerializer<T>,
    private val json: Json = prettyJson,
    /**
     * A redundant JSON copy of the same data, kept byte-for-byte from the
     * last successful load.
     */
    private val lastGood: Path? = null,
    /** Reads the raw file bytes; the retry, parse and backup logic wraps
     *  this. */
    private val readBytes: (Path) -> ByteArray = { Files.readAllBytes(it) },
    private val default: () -> T,
) {
    private val log = LoggerFactory.getLogger(JsonFileStore::class.java)
    private val lock = Any()

    // Lazy, so the file is first read on first access, and the default synchronized lazy runs
    // load() once.
    private val flow: MutableStateFlow<T> by lazy { MutableStateFlow(load()) }
    val state: StateFlow<T> by lazy { flow.asStateFlow() }

    val value: T get() = flow.value

    // Volatile because the getters read these flags outside the lock.
    @Volatile private var setAside: Path? = null

    @Volatile private var unsavedOriginal = false

    @Volatile private var unreadableAtLoad = false

    /** Set when the unparseable file was moved aside at load time. */
    val corruptBackup: Path?
        get() {
            flow // force load
            return setAside
        }

    /** True while the file exists but could not be read — its defaults are
     *  in memory and changes will NOT replace the file. */
    val loadFailedUnreadable: Boolean
        get() {
            flow // force load
            return unreadableAtLoad
        }

    /** Load the stored value, falling back to defaults when the file is
     *  missing, unreadable or unparseable. */
    private fun load(): T {
        // A missing file sets no flags, and the first write creates it.
        if (!Files.exists(path)) return default()
        val text = readWithRetry()
        // unsavedOriginal makes the first write copy the file aside first, and unreadableAtLoad
        // keeps modify from replacing it.
        if (text == null) {
            log.error("Could not read {}; using defaults for now and keeping the file until it can be backed up", path)
            unsavedOriginal = true
            unreadableAtLoad = true
            return default()
        }
        return try {
            // The last-good copy is refreshed only from text that decoded.
            json.decodeFromString(serializer, text).also { keepLastGood(text) }
        } catch (e: Exception) {
            val backup = backupPath()
            log.error("Could not parse {}; moving it to {} and using defaults", path, backup, e)
            // If the move fails, the file stays in place and the first write backs it up by copy
            // instead.
            runCatching { Files.move(path, backup, StandardCopyOption.REPLACE_EXISTING) }
                .onSuccess { setAside = backup }
                .onFailure { unsavedOriginal = true } // not movable: fold into the first write instead
            default()
        }
    }

    /** Refresh the redundant copy from bytes that just parsed cleanly. */
    private fun keepLastGood(text: String) {
        val target = lastGood ?: return
        runCatching {
            // Identical text skips the rewrite. This return leaves keepLastGood itself, since
            // runCatching is inline.
            if (Files.isRegularFile(target) && Files.readAllBytes(target).decodeToString() == text) return
            val tmp = target.resolveSibling(target.fileName.toString() + ".tmp")
            Files.writeString(tmp, text)
            AtomicFiles.replace(tmp, target)
        }.onFailure { log.warn("Could not keep a last-good copy of {}: {}", path, it.toString()) }
    }

    /** Bytes, or null after [READ_ATTEMPTS] failed tries on an existing file.
     *  A file that vanished mid-read (atomic replace) reads as absent. */
    private fun readWithRetry(): String? {
        repeat(READ_ATTEMPTS) { attempt ->
            try {
                return readBytes(path).decodeToString()
            } catch (e: IOException) {
                // Stops retrying once the file no longer exists.
                if (!Files.exists(path)) return null
                log.warn("Reading {} failed (attempt {}): {}", path, attempt + 1, e.toString())
                // Three attempts give two 200 ms pauses, about 400 ms at most, with none after the
                // last try.
                if (attempt < READ_ATTEMPTS - 1) Thread.sleep(200L)
            }
        }
        return null
    }

    // The millisecond timestamp keeps backups taken at different moments apart.
    private fun backupPath() = path.resolveSibling("${path.fileName}.corrupt-${System.currentTimeMillis()}")

    /** Apply [transform] atomically; persists only when the state changed. */
    fun update(transform: (T) -> T): T = modify { current -> transform(current).let { it to it } }

    /**
     * Like [update], but the transform also returns a result computed from
     * the same state it was applied to. Use this when the result MUST
     * agree with that state under a concurrent writer — e.g. "is this the
     * active entry" answered from a separate read would race a concurrent
     * activate and lie about its own outcome.
     */
    fun <R> modify(transform: (T) -> Pair<T, R>): R = synchronized(lock) {
        // Recovery runs before flow.value is read, so the transform sees the reloaded stored
        // value.
        val writable = recoverIfUnreadable()
        val current = flow.value
        val (next, result) = transform(current)
        // Equal states never touch the disk.
        if (next != current) {
            if (writable) {
                // The file is written before the flow changes. If writing throws, the exception
                // leaves modify and the flow keeps its old value.
                writeFile(next)
            } else {
                log.warn("{} is still unreadable; the change is kept in memory only and the file is not replaced", path)
            }
            flow.value = next
        }
        result
    }

    /**
     * After a load that could not read the file: if the file is now
     * readable, its stored value becomes this mutation's base, so the
     * write below backs up the original instead of losing it. Still
     * unreadable: stay in-memory-only. False = the file must NOT be
     * replaced.
     */
    private fun recoverIfUnreadable(): Boolean {
        flow // force load
        if (!unreadableAtLoad) return true
        // load() only ever sets this flag, so clearing it first lets the check below detect a
        // fresh failure. A failed retry sets it again, so the next mutation tries once more.
        unreadableAtLoad = false // allow exactly one recovery attempt
        val reloaded = load()
        if (unreadableAtLoad) return false
        log.info("{} can be read again; applying changes to its stored value", path)
        // This replaces the whole in-memory state, including changes held only in memory while the
        // file was unreadable.
        flow.value = reloaded
        return true
    }

    fun set(value: T) {
        update { value }
    }

    /** Write the current state to disk now. */
    fun persist() = synchronized(lock) {
        // Writes even when nothing changed, unlike modify.
        if (recoverIfUnreadable()) writeFile(flow.value)
    }

    private fun writeFile(value: T) {
        // Back up an original that could not be read or moved before it is
        // first replaced.
        if (unsavedOriginal && Files.exists(path)) {
            // If this copy throws, nothing is overwritten and the flag stays set for the next
            // write.
            Files.copy(path, backupPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        unsavedOriginal = false
        Files.createDirectories(path.parent)
        // The temp name is fixed, and writes to it are serialized by the lock.
        val tmp = path.resolveSibling("${path.fileName}.tmp")
        Files.writeString(tmp, json.encodeToString(serializer, value))
        AtomicFiles.replace(tmp, path)
    }

    private companion object {
        /** Read attempts before a file is declared unreadable. */
        const val READ_ATTEMPTS = 3
    }
}
