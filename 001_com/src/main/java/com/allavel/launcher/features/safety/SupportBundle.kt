package com.allavel.launcher.features.safety

import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.features.logs.LogFile
import com.allavel.launcher.features.logs.LogFiles
import com.allavel.launcher.instances.Instance
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Support bundle: one zip a user can handle and share when they ask for help.
 *
 * Everything that goes into a bundle file (apart from the fixed README) has been through [SupportRedactor].
 *
 * Contents:
 *  `README.txt`, `system.txt` (os/java/memory/settings), `launcher-logs/` (last three days),
 *  `instance/` (instance.txt, mods.txt, latest.log, crash reports, the newest hs_err).
 */
object SupportBundle {

    /** Launcher logs older than this many days are left out. */
    private const val LAUNCHER_LOG_DAYS = 3L

    /** Assemble every entry a bundle should hold, in memory. [mods] is whatever the Mods panel already listed. */
    suspend fun collect(
        services: AppServices,
        instance: Instance?,
        mods: List<ContentFile>?,
    ): List<BundleEntry> = withContext(Dispatchers.IO) {
        val accounts = services.microsoft.state.value.microsoft.map { it.name } +
            services.microsoft.state.value.offline.map { it.name }
        val allavel = services.allavel.state.value.let { if (it is AllavelAuthState.SignedIn) it.user else null }
        // Account names, the Allavel name and the e-mail are passed to the redactor so they are
        // masked in every redacted entry.
        val redactor = SupportRedactor(accounts + listOfNotNull(allavel?.name, allavel?.email))

        val entries = ArrayList<BundleEntry>()
        // The README is the only entry not passed through the redactor.
        entries += BundleEntry("README.txt", README)
        entries += BundleEntry("system.txt", redactor.redact(systemInfo(services.platform, services.settings.current)))

        launcherLogs(services.paths.logs).forEach { log ->
            entries += BundleEntry("launcher-logs/${log.name}", redactor.redact(tail(log)))
        }

        if (instance != null) {
            entries += BundleEntry("instance/instance.txt", redactor.redact(instanceInfo(instance)))
            if (mods != null) entries += BundleEntry("instance/mods.txt", redactor.redact(modList(mods)))
            val game = services.instances.gameDir(instance.id)
            // A missing or unreadable game directory yields no instance logs instead of failing
            // the whole bundle.
            val logs = runCatching { LogFiles.list(game) }.getOrDefault(emptyList())
            logs.firstOrNull { it.kind == LogFile.Kind.LOG && it.name == "latest.log" }?.let { latest ->
                entries += BundleEntry("instance/latest.log", redactor.redact(LogFiles.read(latest).text))
            }
            // Only one crash report is taken: the first in the order LogFiles.list returns.
            logs.firstOrNull { it.kind == LogFile.Kind.CRASH_REPORT }?.let { crash ->
                entries += BundleEntry("instance/crash-reports/${crash.name}", redactor.redact(LogFiles.read(crash).text))
            }
            newestJvmCrash(game)?.let { jvm ->
                entries += BundleEntry("instance/${jvm.name}", redactor.redact(tail(jvm)))
            }
        }
        entries
    }

    /** Write the bundle to [target]; never leaves a half-written file behind. */
    suspend fun write(entries: List<BundleEntry>, target: Path): Path = withContext(Dispatchers.IO) {
        // The temporary file sits next to the target, so the final move stays within one directory
        // and no reader ever sees a half-written zip under the real name.
        val tmp = target.resolveSibling("${target.name}.part")
        try {
            ZipOutputStream(Files.newOutputStream(tmp).buffered()).use { zip ->
                entries.forEach { entry ->
                    zip.putNextEntry(ZipEntry(entry.name))
                    // The encoding is fixed to UTF-8 rather than the platform default.
                    zip.write(entry.text.toByteArray(Charsets.UTF_8))
                    zip.closeEntry()
                }
            }
            // This runs only after `use` has closed the stream, so the zip is complete. An
            // existing bundle with the same name is replaced.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
        } catch (error: Throwable) {
            // Cleanup failures are swallowed so the original error is the one rethrown.
            runCatching { Files.deleteIfExists(tmp) }
            throw error
        }
    }

    /** A file name for the dialog: the instance and the date, both safe (the instance name is sanitized). */
    fun suggestedName(instance: Instance?, now: Long = System.currentTimeMillis()): String {
        // The stamp is in UTC, so it does not depend on the machine's time zone.
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(now))
        // For example, "My Pack!" becomes "My-Pack". A name that is blank after cleanup is left
        // out, giving "allavel-support-19700101-0000.zip" at now = 0.
        val name = instance?.name?.replace(Regex("[^A-Za-z0-9._-]+"), "-")?.trim('-')?.take(40)?.takeIf { it.isNotBlank() }
        return "allavel-support-${name?.plus('-') ?: ""}$stamp.zip"
    }

    // --- content ---

    internal fun systemInfo(platform: PlatformInfo, settings: LauncherSettings): String = buildString {
        val runtime = Runtime.getRuntime()
        appendLine("Allavel Launcher ${AppInfo.version}")
        appendLine("OS: ${platform.os} ${platform.osVersion} (${platform.arch}), ${System.getProperty("os.name")}")
        appendLine("Java: ${System.getProperty("java.vendor")} ${System.getProperty("java.version")} (${System.getProperty("java.vm.name")})")
        appendLine("CPU cores: ${runtime.availableProcessors()}")
        totalMemoryMb()?.let { appendLine("Physical memory: $it MB") }
        // 1_048_576 bytes per MB.
        appendLine("Launcher max heap: ${runtime.maxMemory() / 1_048_576} MB")
        appendLine("Locale: ${Locale.getDefault().toLanguageTag()}, language setting: ${settings.language}")
        appendLine("Sign-in method: ${settings.signInMethod}, downloads in parallel: ${settings.concurrentDownloads}")
        appendLine("Default memory: ${settings.defaultMinMemoryMb}-${settings.defaultMaxMemoryMb} MB")
        appendLine("Beta features on: ${settings.betaFeatures.sorted().joinToString().ifEmpty { "none" }}")
        appendLine("Created: ${java.time.Instant.now()}")
    }

    internal fun instanceInfo(i: Instance): String = buildString {
        appendLine("Name: ${i.name}")
        appendLine("Minecraft: ${i.minecraftVersion}")
        // The trim drops the trailing space when there is no loader version.
        appendLine("Loader: ${i.loader.displayName} ${i.loaderVersion.orEmpty()}".trim())
        appendLine("Installed version: ${i.installedVersionId ?: "-"}")
        appendLine("Allavel Client: ${i.allavelClient}")
        i.modpack?.let { appendLine("Modpack: $it") }
        val s = i.settings
        val mem = "${s.minMemoryMb ?: "default"}-${s.maxMemoryMb ?: "default"} MB"
        appendLine("Memory: $mem")
        // Only the last element of a custom Java path is written, not the full path.
        appendLine("Java: ${s.javaPath?.let { "custom (${java.nio.file.Path.of(it).name})" } ?: s.javaMajor?.let { "managed $it" } ?: "managed (default)"}")
        appendLine("JVM arguments: ${s.jvmArgs.ifBlank { "default" }}")
        appendLine("Locked content: ${i.lockedContent.size}")
    }

    /** A plain list: what is installed, where it came from, and whether it is on. */
    internal fun modList(files: List<ContentFile>): String = buildString {
        appendLine("file\tenabled\tsize\tsha1\tsource")
        files.sortedBy { it.baseName }.forEach { f ->
            val source = when {
                // A Modrinth match wins when both sources are known.
                f.match != null -> "modrinth:${f.match!!.projectId}/${f.match!!.versionId}"
                f.curseforge != null -> "curseforge:${f.curseforge!!.projectId}/${f.curseforge!!.versionId}"
                else -> "unknown"
            }
            // Tab-separated, one line per file. A missing sha1 is written as "-".
            appendLine("${f.kind.folder}/${f.baseName}\t${f.enabled}\t${f.size}\t${f.sha1 ?: "-"}\t$source")
        }
    }

    /**
     * The cast only succeeds where the com.sun MXBean is available. Otherwise the result is null
     * and the line is omitted.
     */
    private fun totalMemoryMb(): Long? = runCatching {
        val bean = ManagementFactory.getOperatingSystemMXBean()
        (bean as com.sun.management.OperatingSystemMXBean).totalMemorySize / 1_048_576
    }.getOrNull()

    /** Up to four `launcher*.log` files changed in the last few days, newest first; never the whole directory. */
    private fun launcherLogs(dir: Path): List<Path> {
        // A symlinked log directory is not followed and gives no launcher logs.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        // 3 days × 24 × 3_600_000 ms = 259_200_000 ms before now.
        val since = System.currentTimeMillis() - LAUNCHER_LOG_DAYS * 24 * 3_600_000L
        return Files.list(dir).use { it.toList() }
            .filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
            .filter { it.name.startsWith("launcher") && it.name.endsWith(".log") }
            .filter { runCatching { Files.getLastModifiedTime(it).toMillis() >= since }.getOrDefault(false) }
            .sortedByDescending { Files.getLastModifiedTime(it).toMillis() }
            .take(4)
    }

    /** JVM crash reports (hs_err_pid*.log) end up in the game dir; only the newest is interesting. */
    private fun newestJvmCrash(game: Path): Path? = runCatching {
        Files.list(game).use { it.toList() }
            .filter { it.name.startsWith("hs_err_pid") && it.name.endsWith(".log") && Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }
            .maxByOrNull { Files.getLastModifiedTime(it).toMillis() }
    }.getOrNull()

    /**
     * Reads at most LOG_BYTES of the file.
     */
    private fun tail(file: Path): String =
        LogFiles.read(LogFile(file, LogFile.Kind.LOG, 0, 0), LOG_BYTES, null).text

    /**
     * 2 × 1_048_576 bytes, i.e. 2 MiB.
     */
    private const val LOG_BYTES = 2_097_152

    private const val README = """Allavel Launcher support bundle

Made by the Allavel Launcher for a support request. Before it was saved, the launcher removed access tokens, sign-in
codes, e-mail addresses, Allavel account ids, Minecraft and Microsoft ids and account names, IP addresses, the computer
name and the user name in folder paths. Worlds, configs, screenshots and account files are never included.
Look through the files before you share them if you want to be sure.
"""
}
