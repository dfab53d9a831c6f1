package com.allavel.launcher.features.hosting.relay

import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The IP->country database, refreshed monthly. One HTTPS download of the DB-IP lite snapshot through the shared
 * [Downloader] (falling back to last month's file), parsed as gzipped ranges into [GeoIpCountries].
 */
class GeoIpDatabase(
    private val downloader: Downloader,
    /** Parent of the database file; created on demand. */
    private val dir: Path,
    private val today: () -> LocalDate = { LocalDate.now(ZoneOffset.UTC) },
) {
    private val log: Logger = LoggerFactory.getLogger(GeoIpDatabase::class.java)

    private val mutex = Mutex()

    @Volatile
    private var loaded: GeoIpCountries? = null

    private val file: Path get() = dir.resolve("dbip-country-lite.csv.gz")

    /** The currently loaded ranges (null before the first successful load); synchronous. */
    val current: GeoIpCountries? get() = loaded

    /** The current ranges, downloading the monthly snapshot on demand (reuses a file up to [MAX_AGE_DAYS] old). */
    suspend fun load(): GeoIpCountries = mutex.withLock {
        // Under the mutex, concurrent callers wait for one load and then share its result. A
        // thrown error leaves loaded null, so the next call retries.
        loaded?.let { return@withLock it }
        withContext(Dispatchers.IO) {
            // Age comes from the file's modification time: 35 days is 3,024,000,000 ms, so a
            // snapshot written on the 1st is reused into the next month.
            val fresh = Files.isRegularFile(file) && System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis() < MAX_AGE_DAYS * 86_400_000L
            if (!fresh) {
                runCatching { download() }.onFailure { err ->
                    // Download failed: fall back to the existing file if there is one.
                    if (!Files.isRegularFile(file)) throw err
                    log.warn("Could not refresh the IP country database (keeping the old one): {}", err.toString())
                }
            }
            GeoIpCountries.read(file).also {
                // Checked on every read, so a short file also fails when it was kept after a
                // failed download.
                if (it.size < MIN_RANGES) throw IOException("The IP country database looks incomplete (${it.size} ranges)")
            }
        }.also { loaded = it }
    }

    private suspend fun download() {
        Files.createDirectories(dir)
        val tmp = dir.resolve("download.csv.gz.part")
        // The current month may not be published yet, so last month's snapshot is tried next.
        var last: Exception? = null
        for (month in listOf(today(), today().minusMonths(1))) {
            val url = "https://download.db-ip.com/free/dbip-country-lite-%04d-%02d.csv.gz".format(month.year, month.monthValue)
            try {
                downloader.download(DownloadRequest(url, tmp))
                // The temp file sits in the same directory so the move can be atomic, and readers
                // never see a half-written database.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                log.info("IP country database updated from {}", url)
                return
            } catch (e: Exception) {
                // Rethrown so coroutine cancellation stops the loop instead of being recorded as a
                // failed month and trying the next one.
                if (e is CancellationException) throw e
                last = e
                Files.deleteIfExists(tmp)
            }
        }
        throw last ?: IOException("IP country database unavailable")
    }

    companion object {
        /** Days before a cached snapshot counts as stale (refresh on first use after that). */
        const val MAX_AGE_DAYS = 35

        // Refuse clearly truncated files.
        private const val MIN_RANGES = 1000
    }
}
