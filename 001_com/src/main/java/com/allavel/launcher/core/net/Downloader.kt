package com.allavel.launcher.core.net

import com.allavel.launcher.core.storage.AtomicFiles
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.utils.io.readAvailable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.slf4j.LoggerFactory

/**
 * Parallel, resumable, checksum-verified file downloads into the local file
 * store: a `.part` file is promoted only after verification, completed work is
 * skipped, duplicate targets are downloaded once, and a [DownloadGovernor] may
 * pace the transfers.
 */
class Downloader(
    private val http: HttpClient,
    private val concurrency: () -> Int = { 8 },
    private val maxAttempts: Int = 4,
    internal val governor: DownloadGovernor? = null,
    private val mirrors: DownloadMirror? = null,
) {
    private val log = LoggerFactory.getLogger(Downloader::class.java)

    suspend fun downloadAll(requests: List<DownloadRequest>, onProgress: (DownloadProgress) -> Unit = {}) {
        // Requests are deduplicated by normalized absolute path, and the first request for each
        // path is kept.
        val unique = requests.distinctBy { it.target.toAbsolutePath().normalize() }
        if (unique.isEmpty()) {
            onProgress(DownloadProgress(0, 0, 0L, 0L))
            return
        }
        // Files without a declared size add nothing to the total, though their bytes still count
        // as downloaded.
        val totalBytes = unique.sumOf { it.size ?: 0L }
        val downloaded = AtomicLong(0L)
        val completed = AtomicInteger(0)
        val lastEmit = AtomicLong(0L)
        fun emit(force: Boolean = false) {
            val now = System.nanoTime()
            val prev = lastEmit.get()
            // Progress reports are throttled to one per 80 ms. The compare-and-set lets only one
            // of several concurrent callers report inside a window.
            if (force || (now - prev > 80_000_000L && lastEmit.compareAndSet(prev, now))) {
                onProgress(
                    DownloadProgress(completed.get(), unique.size, downloaded.get(), totalBytes),
                )
            }
        }
        emit(force = true)

        // The concurrency is read once per call and clamped to 1..64.
        val semaphore = Semaphore(concurrency().coerceIn(1, 64))
        coroutineScope {
            unique.map { request ->
                async(Dispatchers.IO) {
                    semaphore.withPermit {
                        // The permit is held for the whole download, so no more than
                        // `concurrency` files are ever fetched at once.
                        download(request) { delta ->
                            downloaded.addAndGet(delta)
                            emit()
                        }
                        completed.incrementAndGet()
                        emit()
                    }
                }
            }.awaitAll()
        }
        emit(force = true)
    }

    /**
     * Serialized against every other download of the same target within this
     * process, so overlapping flows can never race on the shared final file,
     * `.part` file or validator.
     */
    suspend fun download(request: DownloadRequest, onBytes: (Long) -> Unit = {}) =
        withContext(Dispatchers.IO) { targetLock(request.target).withLock { downloadLocked(request, onBytes) } }

    internal suspend fun downloadLocked(request: DownloadRequest, onBytes: (Long) -> Unit) {
        if (isSatisfied(request)) {
            // A file that is already in place reports its full declared size, so the aggregate
            // progress can still reach the total.
            onBytes(request.size ?: 0L)
            return
        }
        governor?.beforeFile()
        Files.createDirectories(request.target.parent)
        val part = partOf(request.target)
        // The mirror takes over only once the primary has proven unreliable.
        val mirror = mirrors?.mirrorFor(request)
        var useMirror = false
        var mirrorWanted = mirror != null
        var counted = 0L
        // Failed attempts count against maxAttempts; resumes that advance the .part
        // count against a separate budget instead.
        var failures = 0
        var resumes = 0
        var lastError: Throwable? = null
        while (failures < maxAttempts) {
            // useMirror only becomes true while mirrorWanted, and that starts true only when a
            // mirror url exists.
            val attemptUrl = if (useMirror) mirror!! else request.url
            val sizeBefore = part.sizeOrZero()
            // Speed is only policed on the primary, and only while a mirror is still available to
            // take over.
            val police = mirrorWanted && !useMirror
            val outcome = runCatching {
                fetchInto(request, attemptUrl, part, counted, police) { delta ->
                    counted += delta
                    onBytes(delta)
                }
                verify(request, part)
                AtomicFiles.replace(part, request.target)
                PartValidator.delete(part)
                if (request.size == null) onBytes(0L)
                if (useMirror) log.info("Downloaded {} from the mirror", request.url)
                return
            }
            val error = outcome.exceptionOrNull() ?: continue
            if (error is CancellationException) throw error
            lastError = error
            val status = (error as? HttpStatusException)?.status
            // 416 is left out because it only means the requested range lay beyond the file, which
            // fetchInto treats as complete.
            val definitive = status != null && status in 400..499 && status != 416
            if (error is ChecksumMismatchException || definitive) {
                // Definitively broken part (bad bytes or outright refused): delete
                // it and take its bytes back out of the progress.
                Files.deleteIfExists(part)
                PartValidator.delete(part)
                // Everything this file reported so far is taken back, since the part starts over.
                onBytes(-counted)
                counted = 0L
            }
            // Only an attempt that moved the .part forward may use the resume
            // budget; checksum failures and refusals spend the strict budget.
            val progressed =
                error !is ChecksumMismatchException && !definitive && part.sizeOrZero() > sizeBefore
            when {
                // The mirror misbehaving too: back to the primary for the
                // remaining tries, without the mirror.
                useMirror && (definitive || error is ChecksumMismatchException) -> {
                    useMirror = false
                    mirrorWanted = false
                    failures++
                }

                // The primary hands over to the mirror on a stall, on its second failed attempt,
                // or at once on 403/404/410.
                !useMirror && mirrorWanted &&
                    (error is SlowSourceException || failures >= 1 ||
                        (status != null && status in MIRROR_STATUSES)) -> {
                    log.info("Continuing {} from the mirror after: {}", request.url, error.toString())
                    useMirror = true
                    // A detected stall does not count as a failed attempt.
                    if (error !is SlowSourceException) failures++
                    // The mirror is tried right away, without a warning or a pause.
                    continue
                }

                definitive -> break
                // A resume that moved the .part forward spends the separate 16-try budget instead
                // of a failure. With maxAttempts of 1 every error is final.
                progressed && maxAttempts > 1 && resumes < MAX_RESUMES -> resumes++
                else -> failures++
            }
            log.warn("Download attempt {}/{} failed for {}: {}", failures, maxAttempts, attemptUrl, error.toString())
            if (failures < maxAttempts) {
                // The backoff doubles per failure: 500 ms, 1 s, 2 s, up to a 16 s cap. A resume,
                // with failures still at 0, waits 500 ms.
                delay(500L * (1L shl (failures - 1).coerceIn(0, 5)))
            }
        }
        throw DownloadException(
            request.url,
            "Failed to download ${request.url}: ${lastError?.message}",
            lastError,
        )
    }

    // With a declared size only the length is compared. Otherwise the checksums decide.
    fun isSatisfied(request: DownloadRequest): Boolean {
        val target = request.target
        if (!Files.isRegularFile(target)) return false
        val actualSize = Files.size(target)
        if (request.size != null) return actualSize == request.size
        return Checksum.firstMismatch(target, request.checksums) == null
    }

    private suspend fun fetchInto(
        request: DownloadRequest,
        url: String,
        part: Path,
        alreadyCounted: Long,
        watchSpeed: Boolean,
        onBytes: (Long) -> Unit,
    ): Long {
        var existing = if (Files.exists(part)) Files.size(part) else 0L
        // A leftover that already exceeds the expected size cannot be resumed.
        if (request.size != null && existing > request.size) {
            Files.delete(part)
            PartValidator.delete(part)
            existing = 0L
        }
        // Brings the aggregate in line with what is already on disk. For example, a 300-byte
        // leftover from an earlier run with nothing counted yet reports +300, and a leftover
        // deleted above after 500 counted bytes reports -500.
        if (existing != alreadyCounted) {
            // Bytes of an earlier attempt, or a newly accepted partial: keep the
            // aggregate progress honest.
            onBytes(existing - alreadyCounted)
        }
        // A partial is resumed with a Range request; when a validator was recorded
        // for this url, If-Range makes the server send the whole file if it changed.
        val ifRange = if (existing > 0) PartValidator.read(part, url) else null
        // prepareGet + execute keeps the streaming channel alive while writing.
        return http.prepareGet(url) {
            // Lift the overall request timeout for large transfers; the connect
            // and socket timeouts still apply.
            timeout {
                requestTimeoutMillis = Long.MAX_VALUE
            }
            request.headers.forEach { (k, v) -> header(k, v) }
            if (existing > 0) {
                header("Range", "bytes=$existing-")
                if (ifRange != null) header("If-Range", ifRange)
            }
        }.execute { response ->
            val status = response.status.value
            // Appending is only correct when a range was asked for and the server answered with
            // 206. Anything else rewrites the file from the start.
            val append = status == 206 && existing > 0
            if (!append) {
                when {
                    status == 200 -> {
                        // A range was ignored (or no bytes requested yet): start over.
                        if (existing > 0) onBytes(-existing)
                        existing = 0L
                        // Record which version these fresh bytes came from, so a later
                        // restart can resume with If-Range. Small files with a declared
                        // size and checksums skip this.
                        val validator = response.headers["ETag"]?.takeUnless { it.startsWith("W/") }
                            ?: response.headers["Last-Modified"]
                        // The validator is kept when the size is unknown, when the file is at
                        // least 4 MiB, or when it cannot be fully verified by size and checksums.
                        val verifiable = request.size != null && request.checksums.isNotEmpty()
                        if (validator != null && (request.size == null ||
                                request.size >= VALIDATOR_MIN_SIZE || !verifiable)) {
                            PartValidator.write(part, url, validator)
                        } else {
                            PartValidator.delete(part)
                        }
                    }
                    // A 416 for a resumed range means the partial already holds every byte the
                    // server has, so it goes straight to verification without another transfer.
                    status == 416 && existing > 0 -> return@execute existing // already complete
                    else -> {
                        val body = runCatching { response.bodyAsText() }.getOrDefault("")
                        throw HttpStatusException(status, url, body)
                    }
                }
            }

            val openOptions = if (append) {
                arrayOf(CREATE, APPEND)
            } else {
                arrayOf(CREATE, TRUNCATE_EXISTING, WRITE)
            }
            var total = existing
            // The speed check is skipped while a governor reports a current value.
            val speedWatch = if (watchSpeed && governor?.current() == null) SpeedWatch(System.nanoTime()) else null
            val channel = response.bodyAsChannel()
            val buffer = ByteArray(64 * 1024)
            Files.newOutputStream(part, *openOptions).use { out ->
                while (true) {
                    val read = channel.readAvailable(buffer, 0, buffer.size)
                    if (read < 0) break
                    if (read == 0) {
                        if (channel.isClosedForRead) break
                        continue
                    }
                    total += read
                    // This check runs before the write, so the .part never grows past the declared
                    // size.
                    if (request.size != null && total > request.size) {
                        throw ChecksumMismatchException(
                            "Size mismatch for $url: more than the expected ${request.size} bytes",
                        )
                    }
                    out.write(buffer, 0, read)
                    onBytes(read.toLong())
                    // Adaptive pacing: a source too slow for the remaining bytes is
                    // quit early (flushed, so a later resume keeps the progress),
                    // the mirror gets to try. Small remainders are allowed to crawl.
                    if (speedWatch != null) {
                        // With an unknown size, the remaining bytes never fall under the crawl
                        // allowance.
                        val remaining = if (request.size != null) request.size - total else Long.MAX_VALUE
                        val rate = speedWatch.slowRate(System.nanoTime(), read.toLong(), remaining)
                        if (rate != null) {
                            out.flush()
                            throw SlowSourceException(url, rate)
                        }
                    }
                    governor?.onBytes(read)
                }
            }
            if (request.size != null && total < request.size) {
                // Connection dropped mid-transfer: the next attempt resumes.
                throw IOException("The transfer of $url ended after $total of ${request.size} bytes")
            }
            total
        }
    }

    private fun verify(request: DownloadRequest, part: Path) {
        val actualSize = Files.size(part)
        if (request.size != null && actualSize != request.size) {
            throw ChecksumMismatchException(
                "Size mismatch for ${request.url}: expected ${request.size}, got $actualSize",
            )
        }
        val mismatch = Checksum.firstMismatch(part, request.checksums)
        if (mismatch != null) {
            throw ChecksumMismatchException(
                "${mismatch.algorithm} mismatch for ${request.url}",
                algorithm = mismatch.algorithm,
            )
        }
    }

    companion object {
        /** A source slower than this fails over to the mirror, when one exists... */
        const val SLOW_BYTES_PER_SECOND = 48 * 1024L

        /** ...after this long below that rate -- unless no more than... */
        const val SLOW_WINDOW_MS = 12_000L

        /** ...that still has to be fetched, which is quickest even at the crawl. */
        const val SLOW_MIN_REMAINING = 2L * 1024 * 1024

        /**
         * Files at least this large always record a resume validator, even when
         * a size and checksums are declared.
         */
        const val VALIDATOR_MIN_SIZE = 4L * 1024 * 1024

        /**
         * Attempts that advanced the `.part` file and so do not count against
         * [maxAttempts], at most this many per file.
         */
        const val MAX_RESUMES = 16

        /** HTTP statuses from the primary that switch to the mirror at once. */
        val MIRROR_STATUSES = setOf(403, 404, 410)

        /**
         * Striped locks keyed by the normalized, lower-cased target path, shared
         * process-wide, so downloads of the same file never interleave on the
         * .part, the promotion or the cleanup.
         */
        private val TARGET_LOCKS = Array(1024) { Mutex() }

        internal fun targetLock(target: Path): Mutex {
            val key = target.toAbsolutePath().normalize().toString().lowercase(Locale.ROOT)
            // floorMod keeps a negative hashCode in range. Paths differing only in case, or whose
            // hashes collide, share a lock and are merely serialized.
            return TARGET_LOCKS[Math.floorMod(key.hashCode(), TARGET_LOCKS.size)]
        }

        fun partOf(target: Path): Path = target.resolveSibling(target.fileName.toString() + ".part")

        /**
         * Any I/O error reading the size is treated as an empty part.
         */
        private fun Path.sizeOrZero(): Long = runCatching {
            if (Files.exists(this)) Files.size(this) else 0L
        }.getOrDefault(0L)
    }

    /**
     * Records the origin url and the ETag/Last-Modified validator of a `.part`
     * file beside it, so a resumed request can send If-Range.
     */
    object PartValidator {
        private fun file(part: Path): Path =
            part.resolveSibling(part.fileName.toString() + ".validator")

        /** The validator, only when recorded for exactly this [url]. */
        fun read(part: Path, url: String): String? = runCatching {
            val f = file(part)
            // Oversized or irregular files are ignored rather than read.
            if (!Files.isRegularFile(f) || Files.size(f) > 4096) return null
            // The stored format is the url, a tab, then the validator. write rejects tabs in the
            // url, so the first tab separates the two fields.
            val lines = Files.readString(f).trim().split('\t', limit = 2)
            if (lines.size != 2 || lines[0] != url) return null
            val validator = lines[1]
            // A value carrying control characters cannot be sent back as a header.
            if (validator.isBlank() || validator.any { it.isISOControl() }) null else validator
        }.getOrNull()

        fun write(part: Path, url: String, validator: String) {
            // Values that cannot be stored verbatim are not recorded.
            if (url.any { it == '\t' || it.isISOControl() }) return
            if (validator.any { it.isISOControl() }) return
            runCatching { Files.writeString(file(part), "$url\t$validator") }
        }

        fun delete(part: Path) {
            runCatching { Files.deleteIfExists(file(part)) }
        }
    }

    /** Measures the transfer rate over fixed windows to detect a source that is too slow. */
    class SpeedWatch(private var windowStart: Long) {
        private var windowBytes = 0L

        /** The measured rate once a full window fell short, else null. */
        fun slowRate(now: Long, bytes: Long, remaining: Long): Long? {
            windowBytes += bytes
            val elapsed = now - windowStart
            // Windows are 12 s long. For example, 300 KiB in 12 s is about 25,600 B/s, below
            // 49,152, so it counts as slow if more than 2 MiB remain.
            if (elapsed < SLOW_WINDOW_MS * 1_000_000L) return null
            val rate = windowBytes * 1_000_000_000L / elapsed
            windowStart = now
            windowBytes = 0L
            return if (rate < SLOW_BYTES_PER_SECOND && remaining > SLOW_MIN_REMAINING) rate else null
        }
    }
}
