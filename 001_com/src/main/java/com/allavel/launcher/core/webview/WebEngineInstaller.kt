package com.allavel.launcher.core.webview

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Downloads and installs the embedded web engine package: verified download (SHA-512), tar.gz
 * extraction, then a flat runtime layout under [installDir] with JDK-only parts removed.
 */
class WebEngineInstaller(
    /** Source of the engine package. */
    private val downloader: Downloader,
    /** Root directory for downloads and installed engines. */
    private val root: Path,
    private val os: OsFamily,
) {
    private val log = LoggerFactory.getLogger(WebEngineInstaller::class.java)

    /** Where engine archives are downloaded to. */
    val downloadsDir: Path get() = root.resolve("downloads")

    /** Per-engine install directory, keyed by the package stem so versions never collide. */
    fun installDir(pkg: EnginePackage): Path =
        root.resolve(pkg.fileName.removeSuffix(".tar.gz"))

    /** True once a previous install completed — the lock file is written last. */
    fun isInstalled(pkg: EnginePackage): Boolean =
        Files.isRegularFile(installDir(pkg).resolve(INSTALL_LOCK))

    /**
     * Bytes already on disk toward this package — a complete archive or a leftover `.part` file —
     * so progress UI can start there instead of 0%.
     */
    fun partialBytes(pkg: EnginePackage): Long {
        val part = downloadsDir.resolve(pkg.fileName + ".part")
        val full = downloadsDir.resolve(pkg.fileName)
        return when {
            Files.isRegularFile(full) -> Files.size(full)
            Files.isRegularFile(part) -> Files.size(part)
            else -> 0L
        }
    }

    /**
     * Ensures the engine for [pkg] is installed; no-op when already present.
     * @param onStep reports download byte progress and the extraction phase.
     * @return the install directory.
     */
    suspend fun install(
        pkg: EnginePackage,
        onStep: (InstallStep) -> Unit,
    ): Path {
        val target = installDir(pkg)
        if (isInstalled(pkg)) return target

        val archive = downloadsDir.resolve(pkg.fileName)

        // The first report starts from bytes already on disk, so a resumed or finished download
        // does not show 0%.
        onStep(InstallStep.Downloading(partialBytes(pkg), pkg.size))
        var downloaded = 0L
        downloader.download(
            DownloadRequest(pkg.url, archive, Checksum.sha512(pkg.sha512), pkg.size),
            { delta: Long ->
                downloaded = (downloaded + delta).coerceIn(0, pkg.size)
                // Deltas are clamped to 0..pkg.size, so with size 100 and deltas 60 and 60 the
                // reported value stops at 100.
                onStep(InstallStep.Downloading(downloaded, pkg.size))
            },
        )

        // Forces a final 100% report even when no deltas arrived, for example when the archive was
        // already complete.
        onStep(InstallStep.Downloading(pkg.size, pkg.size))

        currentCoroutineContext().ensureActive() // honour a cancel that raced the download callback
        onStep(InstallStep.Extracting)
        withContext(Dispatchers.IO) {
            // Staging sits beside target under root, so the later moves stay within one file
            // system.
            val staging = root.resolve(target.name + ".staging")
            FileTrees.deleteRecursively(staging) // leftovers of a prior crashed extraction
            // Without the lock file, anything left in target is an incomplete install and is
            // rebuilt from scratch.
            FileTrees.deleteRecursively(target)
            Archives.extractTarGz(archive, staging)
            // Extraction can be long. Cancelling here leaves target without a lock file, so the
            // next install starts over.
            coroutineContext.ensureActive()
            layOut(staging, target, os)
            FileTrees.deleteRecursively(staging)
            // Lock file written last — its presence is the "complete install" marker.
            Files.writeString(
                target.resolve(INSTALL_LOCK),
                "${pkg.url}\nsha512=${pkg.sha512}\n",
            )
            // The archive is removed only after the lock file exists, so an interrupted install
            // keeps it on disk.
            Files.deleteIfExists(archive)
            // Drop superseded engine dirs so only the current version is kept.
            root.listDirectoryEntries()
                .filter { it.isDirectory() && it != target && it != downloadsDir && it.name.startsWith("jbr_jcef-") }
                .forEach { runCatching { FileTrees.deleteRecursively(it) }.onFailure { t -> log.warn("Could not remove old engine {}", it, t) } }
        }
        log.info("Embedded web engine installed into {}", target)
        return target
    }

    companion object {
        const val INSTALL_LOCK = "install.lock"

        /** JDK-only parts of the engine package — never part of the runtime. */
        private val JDK_ONLY =
            listOf("modules", "ct.sym", "server", "client", "jfr", "src.zip", "jrt-fs.jar", "classlist")

        /**
         * Lay the runtime out flat from an extracted engine package: lib items up to [target] root,
         * `bin/` items beside them on Windows, macOS Frameworks as a sibling dir, jawt.* libraries
         * removed, JDK parts removed.
         */
        fun layOut(staging: Path, target: Path, os: OsFamily) {
            Files.createDirectories(target)
            // Only directories are considered. If several qualify, the first in listing order
            // wins.
            val top = staging.listDirectoryEntries().filter { it.isDirectory() }
            when (os) {
                OsFamily.WINDOWS -> {
                    // <home>/lib/* + bin/* → flat
                    val home = top.firstOrNull { it.resolve("lib").isDirectory() }
                        ?: throw IOException("Engine package has no lib/ directory")
                    moveChildren(home.resolve("lib"), target)
                    val bin = home.resolve("bin")
                    // Bin entries are moved after lib entries, so on a name clash the bin file
                    // replaces the lib one.
                    if (bin.isDirectory()) moveChildren(bin, target)
                }
                OsFamily.LINUX -> {
                    // <home>/lib/* only
                    val home = top.firstOrNull { it.resolve("lib").isDirectory() }
                        ?: throw IOException("Engine package has no lib/ directory")
                    moveChildren(home.resolve("lib"), target)
                }
                OsFamily.MACOS -> {
                    // <bundle>/Contents/{Home/lib/* → flat, Frameworks → Frameworks/}
                    val contents = top.map { it.resolve("Contents") }.firstOrNull { it.isDirectory() }
                        ?: throw IOException("Engine package has no Contents/ directory")
                    moveChildren(contents.resolve("Home/lib"), target)
                    val frameworks = contents.resolve("Frameworks")
                    if (frameworks.isDirectory()) {
                        // Target was emptied before layOut in install, so Frameworks normally does
                        // not exist yet.
                        Files.move(frameworks, target.resolve("Frameworks"), StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
            // Runs after the moves because lib entries now sit directly in target.
            listOf("jawt.dll", "libjawt.so", "libjawt.dylib").forEach { Files.deleteIfExists(target.resolve(it)) }
            JDK_ONLY.forEach { FileTrees.deleteRecursively(target.resolve(it)) }
        }

        private fun moveChildren(from: Path, to: Path) {
            // A missing source directory, such as an absent Home/lib on macOS, moves nothing and
            // raises no error.
            if (!from.isDirectory()) return
            from.listDirectoryEntries().forEach { child ->
                val dest = to.resolve(child.name)
                // Files.move without options fails when dest exists, so the old entry is deleted
                // first.
                if (dest.exists()) FileTrees.deleteRecursively(dest) // replace anything already there
                Files.move(child, dest)
            }
        }
    }
}
