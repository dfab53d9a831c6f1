package com.allavel.launcher.features.hosting.relay

import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * The db-ip "IP to Country Lite" database, kept as a gzipped CSV in [dir].
 * It is downloaded again once it is older than [MAX_AGE_DAYS] and loaded
 * once per process (guarded by a mutex).
 */
class GeoIpDatabase(
    private val downloader: Downloader,
    private val dir: Path,
    private val today: () -> java.time.LocalDate = { java.time.LocalDate.now() },
) {
    private val log = LoggerFactory.getLogger(GeoIpDatabase::class.java)
    private val mutex = Mutex()
    @Volatile
    private var loaded: GeoIpCountries? = null

    private val file: Path get() = dir.resolve("dbip-country-lite.csv.gz")

    /** The loaded database, or null until [load] has succeeded. */
    val current: GeoIpCountries?
        get() = loaded

    suspend fun load(): GeoIpCountries = mutex.withLock {
        loaded ?: withContext(Dispatchers.IO) {
            val fresh = Files.isRegularFile(file) &&
                System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis() < MAX_AGE_DAYS * 86_400_000L
            if (!fresh) {
                // A failed refresh is tolerated only when an older file exists to fall back on;
                // with no file at all, the error propagates.
                runCatching { download() }.onFailure { e ->
                    if (!Files.isRegularFile(file)) throw e
                    log.warn("Could not refresh the IP country database (keeping the old one): {}", e.toString())
                }
            }
            val countries = GeoIpCountries.read(file)
            // Throwing here leaves loaded null, so the next load() tries again.
            if (countries.size < MIN_RANGES) {
                throw IOException("The IP country database looks incomplete (${countries.size} ranges)")
            }
            countries
        }.also { loaded = it }
    }

    private suspend fun download() {
        Files.createDirectories(dir)
        val tmp = dir.resolve("download.csv.gz.part")
        var last: Exception? = null
        // This month first, then last month.
        for (month in listOf(today(), today().minusMonths(1))) {
            val url = "https://download.db-ip.com/free/dbip-country-lite-%04d-%02d.csv.gz"
                .format(month.year, month.monthValue)
            try {
                downloader.download(DownloadRequest(url, tmp))
                // Download into the .part file and then move it, so a partial download never
                // replaces the working file.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                log.info("IP country database updated from {}", url)
                return
            } catch (e: Exception) {
                // Cancellation is rethrown rather than recorded, so cancelling the coroutine is
                // not turned into a retry with last month.
                if (e is CancellationException) throw e
                last = e
                Files.deleteIfExists(tmp)
            }
        }
        throw last ?: IOException("IP country database unavailable")
    }

    companion object {
        const val MAX_AGE_DAYS = 35
        private const val MIN_RANGES = 1000
    }
}
