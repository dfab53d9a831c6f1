/*
 * Finds, installs, repairs and deletes Java runtimes, one folder per component under the runtimes
 * directory. ensureRuntime tries Mojang's runtime list first. Without it, it uses an installed
 * copy, then an Adoptium download. ensureMojang and ensureAdoptium each return early when the
 * folder's marker shows it is complete. Install, repair and delete all run under a Mutex taken
 * from locks for the component name, so calls for one component wait for each other. The marker is
 * absent while files change and is written only at the end, which is how installed() and later
 * ensure calls skip half-finished folders.
 */
package com.allavel.launcher.game.java

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadProgress
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.getText
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.game.model.JavaVersionRef
import io.ktor.client.HttpClient
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.slf4j.LoggerFactory

/**
 * The Java runtimes the launcher manages under `runtimes/<component>`: Mojang's own runtime
 * components where Mojang publishes one for this platform, an Adoptium JRE (`adoptium-<major>`)
 * elsewhere. Each finished runtime carries a [RuntimeMarker]; a folder without one is never used.
 */
class JavaRuntimeManager(
    val paths: LauncherPaths,
    val platform: PlatformInfo,
    private val http: HttpClient,
    private val downloader: Downloader,
    private val runtimesUrl: String = ALL_RUNTIMES_URL,
    private val adoptiumUrl: String = ADOPTIUM_URL,
) {
    private val log = LoggerFactory.getLogger(JavaRuntimeManager::class.java)
    /**
     * Holds one Mutex per component name, created on first use by lockFor and kept for the life of
     * the manager.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    /**
     * The java executable for [ref] (null reads as Java 8 on jre-legacy), installing or updating
     * the runtime first when needed.
     */
    suspend fun ensureRuntime(ref: JavaVersionRef?, onProgress: (DownloadProgress) -> Unit = {}): Path {
        val wanted = ref ?: JavaVersionRef()
        // The list is consulted only when the platform has a Mojang key. A failed fetch or parse
        // is logged and treated like a missing entry, so an offline start still works.
        val mojang = platform.mojangRuntimePlatform?.let { key ->
            runCatching { mojangEntry(key, wanted.component) }
                .onFailure { log.warn("Mojang runtime list unavailable: {}", it.toString()) }
                .getOrNull()
        }
        if (mojang != null) {
            return lockFor(wanted.component).withLock { ensureMojang(wanted.component, mojang, wanted.majorVersion, onProgress) }
        }
        // Offline, or a component Mojang has no build of here: an installed copy is still used.
        installedFor(wanted.component)?.let { return it.executable }
        // The Adoptium folder and its lock share one name: major 17 gives "adoptium-17", the same
        // key that repair and delete take from that runtime's marker.
        val adoptium = "adoptium-${wanted.majorVersion}"
        return lockFor(adoptium).withLock { ensureAdoptium(wanted.majorVersion, onProgress) }
    }

    /** Every runtime with a readable marker and an executable, by directory name. */
    fun installed(): List<InstalledRuntime> {
        if (!Files.isDirectory(paths.runtimes)) return emptyList()
        // Only subdirectories count, so loose files in the runtimes folder, such as downloaded
        // manifests, are skipped.
        val dirs = Files.list(paths.runtimes).use { s -> s.filter { Files.isDirectory(it) }.toList() }
        // Sorting by folder name gives a stable order, and folders missing a marker or an
        // executable are dropped.
        return dirs.sortedBy { it.fileName.toString() }.mapNotNull { dir ->
            val marker = readMarker(dir) ?: return@mapNotNull null
            val exe = findExecutable(dir) ?: return@mapNotNull null
            InstalledRuntime(dir, exe, marker)
        }
    }

    /**
     * Reinstalls [runtime] from scratch. The old folder is set aside first and moved back if the
     * reinstall fails, so a failed repair leaves the runtime as it was.
     */
    suspend fun repair(runtime: InstalledRuntime, onProgress: (DownloadProgress) -> Unit = {}) {
        val marker = runtime.marker
        lockFor(marker.component).withLock {
            // The check runs under the lock and before anything is moved, so a runtime in use is
            // left untouched.
            if (processRunsFrom(runtime.directory)) throw IOException("Java ${marker.component} is in use")
            val dir = runtime.directory
            // For example, runtimes/java-runtime-gamma is set aside as
            // runtimes/java-runtime-gamma.old, and a leftover .old folder from an earlier attempt
            // is deleted first.
            val aside = dir.resolveSibling(dir.fileName.toString() + ".old")
            withContext(Dispatchers.IO) {
                deleteAside(aside)
                FileTrees.move(dir, aside)
            }
            try {
                // With the folder moved away, the ensure call finds no marker and does a full
                // install into the original path.
                if (marker.source == "mojang") {
                    val key = platform.mojangRuntimePlatform ?: throw IOException("No Mojang runtime for this platform")
                    // A failure here, such as an unreachable runtime list, also lands in the catch
                    // below and puts the old folder back.
                    val entry = mojangEntry(key, marker.component)
                        ?: throw IOException("Mojang has no ${marker.component} runtime for $key")
                    ensureMojang(marker.component, entry, marker.majorVersion, onProgress)
                } else {
                    ensureAdoptium(marker.majorVersion, onProgress)
                }
            } catch (e: Throwable) {
                withContext(Dispatchers.IO) { restoreExe(dir, aside) }
                throw e
            }
            withContext(Dispatchers.IO) { deleteAside(aside) }
        }
    }

    /** Deletes an installed runtime folder; refused while a process runs from it. */
    suspend fun delete(runtime: InstalledRuntime) {
        lockFor(runtime.marker.component).withLock {
            if (processRunsFrom(runtime.directory)) throw IOException("Java ${runtime.marker.component} is in use")
            withContext(Dispatchers.IO) { deleteRuntimeFiles(runtime.directory) }
        }
    }

    /**
     * The console twin of [java]: `java.exe` next to a Windows `javaw.exe`, so installers run
     * through it keep their output; any other path is returned unchanged.
     */
    fun consoleExecutable(java: Path): Path {
        if (java.fileName?.toString()?.equals("javaw.exe", ignoreCase = true) != true) return java
        val console = java.resolveSibling("java.exe")
        return if (Files.isRegularFile(console)) console else java
    }

    internal fun writeMarker(dir: Path, marker: RuntimeMarker) {
        // The marker is written inside the runtime folder itself, so that folder must already
        // exist.
        Files.writeString(dir.resolve(MARKER_FILE), launcherJson.encodeToString(RuntimeMarker.serializer(), marker))
    }

    private fun readMarker(dir: Path): RuntimeMarker? {
        val file = dir.resolve(MARKER_FILE)
        if (!Files.isRegularFile(file)) return null
        // A marker that cannot be decoded reads as null, the same as no marker, so a damaged
        // marker leads to a reinstall rather than an error.
        return runCatching { launcherJson.decodeFromString(RuntimeMarker.serializer(), Files.readString(file)) }.getOrNull()
    }

    private fun installedFor(component: String): InstalledRuntime? {
        // Only the folder named after the component is checked, e.g. "jre-legacy" for Java 8, not
        // the Adoptium folder for the same major.
        val dir = paths.runtimes.resolve(component)
        val marker = readMarker(dir) ?: return null
        val exe = findExecutable(dir) ?: return null
        return InstalledRuntime(dir, exe, marker)
    }

    /**
     * computeIfAbsent gives concurrent callers for one name the same Mutex.
     */
    private fun lockFor(component: String): Mutex = locks.computeIfAbsent(component) { Mutex() }

    private suspend fun mojangEntry(key: String, component: String): MojangRuntimeEntry? {
        // The list is fetched on every call, and network or JSON errors propagate to the caller.
        val all = launcherJson.parseToJsonElement(http.getText(runtimesUrl)).jsonObject
        // A missing platform key or component yields null, meaning Mojang lists no build of it
        // here.
        val builds = (all[key] as? JsonObject)?.get(component)?.jsonArray ?: return null
        // Only the first listed build is used, and an empty array also gives null.
        return builds.firstOrNull()?.let { launcherJson.decodeFromJsonElement(MojangRuntimeEntry.serializer(), it) }
    }

    private suspend fun ensureMojang(
        component: String,
        entry: MojangRuntimeEntry,
        major: Int,
        onProgress: (DownloadProgress) -> Unit,
    ): Path {
        val dir = paths.runtimes.resolve(component)
        val current = readMarker(dir)
        // A folder is ready when it has a Mojang marker whose fingerprint equals the listed
        // manifest's SHA-1 and an executable can be found. A new build changes the SHA-1 and so
        // forces an update.
        val ready = current?.source == "mojang" && current.fingerprint == entry.manifest.sha1
        findExecutable(dir)?.takeIf { ready }?.let { return it }

        // The manifest is kept beside the runtime folder, not inside it, and is checked against
        // the listed SHA-1 and size.
        val manifestFile = paths.runtimes.resolve("$component.manifest.json")
        downloader.download(DownloadRequest(entry.manifest.url, manifestFile, Checksum.sha1(entry.manifest.sha1), entry.manifest.size))
        val manifest = withContext(Dispatchers.IO) { readMojangManifest(manifestFile) }
        val requests = ArrayList<DownloadRequest>()
        val executables = ArrayList<Path>()
        withContext(Dispatchers.IO) {
            // An older build's marker goes first, so a half-updated folder is never taken as done.
            Files.deleteIfExists(dir.resolve(MARKER_FILE))
            Files.createDirectories(dir)
            collectMojangDownloads(manifest, dir, requests, executables)
            // Files left from an older build are checked here, and any whose checksum no longer
            // matches is deleted before the download batch runs.
            verifyDownloads(requests)
        }
        downloader.downloadAll(requests, onProgress)
        // Nothing before this point writes a marker, so a failed download leaves the folder
        // unmarked and the next call retries.
        withContext(Dispatchers.IO) { finishMojangInstall(executables, this@JavaRuntimeManager, manifest, dir, component, entry, major) }
        return findExecutable(dir) ?: throw IOException("Java runtime $component has no java executable")
    }

    private suspend fun ensureAdoptium(major: Int, onProgress: (DownloadProgress) -> Unit): Path {
        val component = "adoptium-$major"
        val dir = paths.runtimes.resolve(component)
        // Any readable marker plus an executable counts as installed; unlike the Mojang path, no
        // version or fingerprint is compared.
        if (readMarker(dir) != null) findExecutable(dir)?.let { return it }
        val os = when (platform.os) {
            OsFamily.WINDOWS -> "windows"
            OsFamily.MACOS -> "mac"
            OsFamily.LINUX -> "linux"
        }
        // Mojang architecture names are mapped to the ones used in the Adoptium URL, and any other
        // value falls back to x64.
        val arch = when (platform.mojangArch) {
            "arm64" -> "aarch64"
            "arm32" -> "arm"
            "x86" -> "x32"
            else -> "x64"
        }
        val zip = platform.os == OsFamily.WINDOWS
        val archive = paths.runtimes.resolve("$component.${if (zip) "zip" else "tar.gz"}")
        // For example, Java 17 on Linux with arm64 gives
        // .../v3/binary/latest/17/ga/linux/aarch64/jre/hotspot/normal/eclipse.
        val url = "${adoptiumUrl.trimEnd('/')}/v3/binary/latest/$major/ga/$os/$arch/jre/hotspot/normal/eclipse"
        downloader.downloadAll(listOf(DownloadRequest(url, archive, null)), onProgress)
        withContext(Dispatchers.IO) {
            // The folder, marker included, is cleared before extracting, so files from another
            // build are not mixed in.
            deleteRuntimeFiles(dir)
            if (zip) Archives.extractZip(archive, dir) else Archives.extractTarGz(archive, dir)
            // The archive is deleted only after extraction succeeds; if extraction throws, the
            // archive stays on disk.
            Files.deleteIfExists(archive)
        }
        val exe = findExecutable(dir) ?: throw IOException("The Java $major download has no java executable")
        // The marker records the probed version string when the probe answers, and otherwise just
        // the major number, e.g. "17".
        val version = JavaDetailsProbe.probe(exe)?.version ?: major.toString()
        withContext(Dispatchers.IO) {
            exe.toFile().setExecutable(true, false)
            // The request URL is stored as the marker's fingerprint.
            writeMarker(dir, RuntimeMarker("adoptium", component, version, major, url))
        }
        return exe
    }

    /** `bin/javaw.exe` on Windows (else `bin/java.exe`), `bin/java` elsewhere, searched a few levels down. */
    private fun findExecutable(dir: Path): Path? {
        if (!Files.isDirectory(dir)) return null
        val names = if (platform.os == OsFamily.WINDOWS) listOf("javaw.exe", "java.exe") else listOf("java")
        // A depth of 5 reaches nested layouts; in dir/jdk-17/Contents/Home/bin/java, the java file
        // is exactly five levels below dir.
        return Files.walk(dir, 5).use { s ->
            s.filter { it.parent?.fileName?.toString() == "bin" && it.fileName.toString() in names && Files.isRegularFile(it) }
                .toList()
        }.sortedWith(compareBy<Path> { it.nameCount }.then(NameIndexComparator(names))).firstOrNull()
    }

    private suspend fun collectMojangDownloads(
        manifest: MojangRuntimeManifest,
        dir: Path,
        requests: ArrayList<DownloadRequest>,
        executables: ArrayList<Path>,
    ) {
        for ((name, file) in manifest.files) {
            // Every manifest name goes through Archives.safeResolve before anything is created for
            // it, the same call finishMojangInstall uses for links.
            val target = Archives.safeResolve(dir, name)
            // Types other than directory and file, such as link, add nothing here and are handled
            // by finishMojangInstall after the downloads.
            when (file.type) {
                // Directories are created up front, so empty ones exist even with no files.
                "directory" -> Files.createDirectories(target)
                "file" -> {
                    // Only raw downloads are used; a file without one is skipped.
                    val raw = file.downloads?.raw ?: continue
                    requests += DownloadRequest(
                        url = raw.url,
                        target = target,
                        checksum = Checksum.sha1(raw.sha1),
                        size = raw.size,
                    )
                    // Executable flags are applied later by finishMojangInstall, after the
                    // download batch has run.
                    if (file.executable) executables.add(target)
                }
            }
        }
    }

    /**
     * Describes one build from Mojang's runtime list; manifest.sha1 also serves as the installed
     * folder's fingerprint.
     */
    @Serializable
    data class MojangRuntimeEntry(
        val manifest: Ref,
        val version: Version,
    ) {
        @Serializable
        data class Ref(val sha1: String, val size: Long? = null, val url: String)

        @Serializable
        data class Version(val name: String, val released: String? = null)
    }

    @Serializable
    data class MojangRuntimeManifest(val files: Map<String, MojangRuntimeFile> = emptyMap())

    /**
     * The code here acts on types "directory", "file" and "link", and target is read only for
     * links.
     */
    @Serializable
    data class MojangRuntimeFile(
        val type: String,
        val executable: Boolean = false,
        val downloads: Downloads? = null,
        val target: String? = null,
    ) {
        @Serializable
        data class Downloads(val raw: MojangRuntimeEntry.Ref? = null)
    }

    companion object {
        const val MARKER_FILE = ".allavel-runtime.json"
        const val ALL_RUNTIMES_URL =
            "https://launchermeta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json"
        const val ADOPTIUM_URL = "https://api.adoptium.net"

        /** The Mojang runtime component for a Java major version, as the version JSONs name them. */
        fun refForMajor(major: Int): JavaVersionRef = JavaVersionRef(
            component = when (major) {
                8 -> "jre-legacy"
                16 -> "java-runtime-alpha"
                17 -> "java-runtime-gamma"
                21 -> "java-runtime-delta"
                25 -> "java-runtime-epsilon"
                else -> "adoptium-$major"
            },
            majorVersion = major,
        )
    }
}

/**
 * Whether any running process was started from an executable under [dir].
 * Paths are compared case-insensitively on Windows.
 */
fun processRunsFrom(dir: Path): Boolean {
    // A backslash separator is taken to mean Windows, where paths are compared case-insensitively.
    val windows = File.separatorChar == '\\'
    // The trailing separator stops a sibling with a longer name from matching; without it,
    // runtimes/jre-legacy would match a process under runtimes/jre-legacy.old.
    val root = dir.toAbsolutePath().normalize().toString().trimEnd('/', '\\') + File.separator
    return ProcessHandle.allProcesses().anyMatch { handle ->
        val command = handle.info().command().orElse(null) ?: return@anyMatch false
        command.startsWith(root, ignoreCase = windows)
    }
}

private suspend fun deleteAside(aside: Path) {
    FileTrees.deleteRecursively(aside)
}

private suspend fun restoreExe(dir: Path, aside: Path) {
    // Whatever the failed reinstall left is removed first. The old folder is moved back only if
    // that removal cleared the path, and otherwise it stays at the .old location.
    FileTrees.deleteRecursively(dir)
    if (!Files.exists(dir)) FileTrees.move(aside, dir)
}

private suspend fun verifyDownloads(requests: List<DownloadRequest>) {
    for (request in requests) {
        // Missing targets are left alone; only existing files with a checksum mismatch are
        // removed, so stale content is not kept.
        if (
            Files.isRegularFile(request.target) &&
            Checksum.firstMismatch(request.target, request.checksums) != null
        ) {
            Files.delete(request.target)
        }
    }
}

/** Sorts paths by the position of their file name in [names]. */
private class NameIndexComparator(private val names: List<String>) : Comparator<Path> {
    /**
     * Names absent from the list get index -1 and would sort first, but findExecutable only passes
     * paths whose names are listed.
     */
    override fun compare(a: Path, b: Path): Int =
        compareValues(names.indexOf(a.fileName.toString()), names.indexOf(b.fileName.toString()))
}
