/*
 * Downloads a Forge or NeoForge installer jar, reads its install_profile.json and takes one of two
 * paths: a legacy profile is unpacked straight into the shared libraries and versions tree, while
 * a modern one is run as a child Java process inside a throwaway work directory. For the modern
 * path, prepareWorkDir links the vanilla version and any libraries already present into that
 * directory, the installer runs there, and importResults copies its libraries and version
 * directory back. Both paths write a sidecar listing the library files the loader added, which
 * producedLibraries reads back later.
 */
package com.allavel.launcher.game.loaders

import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.fetchSha1Sidecar
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.ProcessOutput
import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.game.MavenCoordinate
import com.allavel.launcher.game.model.Library
import com.allavel.launcher.game.model.VersionJson
import io.ktor.client.HttpClient
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

/**
 * Installs Forge and NeoForge loaders into the shared version and library tree.
 *
 * Legacy installers (with a `versionInfo` section in `install_profile.json`) are
 * unpacked directly. Modern installers are run with `--installClient` against a
 * temporary work directory laid out like a launcher directory; their output is
 * copied back and the library files they produced are recorded in [PRODUCED_LIST].
 */
class ForgeLikeInstaller(
    private val http: HttpClient,
    private val paths: LauncherPaths,
    private val downloader: Downloader,
) {
    private val log = LoggerFactory.getLogger(ForgeLikeInstaller::class.java)

    /** Maven URL of the installer jar for the given loader version. */
    fun installerUrl(loader: LoaderType, loaderVersion: String): String = when (loader) {
        // The last URL segment also becomes the cached installer file name in install, so the
        // cache is keyed by artifact name and version, e.g. forge-1.20.1-47.1.0-installer.jar.
        LoaderType.FORGE -> "https://maven.minecraftforge.net/net/minecraftforge/forge/" +
            "$loaderVersion/forge-$loaderVersion-installer.jar"
        LoaderType.NEOFORGE ->
            // NeoForge 1.20.1 was published under its historical "forge" artifact id.
            if (loaderVersion.startsWith("1.20.1-")) {
                "https://maven.neoforged.net/releases/net/neoforged/forge/$loaderVersion/" +
                    "forge-$loaderVersion-installer.jar"
            } else {
                "https://maven.neoforged.net/releases/net/neoforged/neoforge/$loaderVersion/" +
                    "neoforge-$loaderVersion-installer.jar"
            }
        else -> throw IllegalArgumentException("$loader is not a Forge-like loader")
    }

    /** Runs the installer and returns the installed loader version id. */
    suspend fun install(
        loader: LoaderType,
        minecraftVersion: String,
        loaderVersion: String,
        java: Path,
        onOutput: (String) -> Unit,
    ): String {
        val url = installerUrl(loader, loaderVersion)
        // The installer is cached under cache/installers, named after the last segment of its URL.
        val installer = paths.cache.resolve("installers").resolve(url.substringAfterLast('/'))
        val sha = http.fetchSha1Sidecar(url)
        // A missing checksum is tolerated only when an installer is already cached; with neither a
        // checksum nor a cached file, the install fails before any download.
        if (sha == null && !Files.isRegularFile(installer)) {
            throw IOException("Could not get the SHA-1 of ${url.substringAfterLast('/')}")
        }
        downloader.download(DownloadRequest(url, installer, sha))

        val profile = launcherJson.parseToJsonElement(
            withContext(Dispatchers.IO) { Archives.readZipEntry(installer, "install_profile.json") }
                ?: throw IOException("${installer.fileName} has no install_profile.json"),
        ).jsonObject

        // The presence of a versionInfo key alone selects the legacy import.
        return if (profile.containsKey("versionInfo")) {
            importLegacy(installer, profile)
        } else {
            runModernInstaller(installer, profile, minecraftVersion, java, onOutput)
        }
    }

    private suspend fun importLegacy(installer: Path, profile: JsonObject): String =
        withContext(Dispatchers.IO) {
            // A legacy profile missing any of these keys fails here with a NullPointerException
            // rather than an IOException.
            val versionInfo = profile["versionInfo"]!!.jsonObject
            val install = profile["install"]!!.jsonObject
            val id = versionInfo["id"]!!.jsonPrimitive.content
            val library = MavenCoordinate.parse(install["path"]!!.jsonPrimitive.content)
            val source = install["filePath"]!!.jsonPrimitive.content

            // The jar entry named by filePath is copied to the Maven path of install.path under
            // the shared libraries directory.
            val target = paths.libraries.resolve(library.path)
            if (!Archives.copyZipEntry(installer, source, target)) {
                throw IOException("Legacy installer ${installer.fileName} is missing $source")
            }
            // A legacy install produces a single library.
            writeProducedList(id, listOf(library.path))
            // versionInfo is stored verbatim as the loader's version JSON, after the produced list
            // has been written.
            writeAtomically(paths.versionJson(id), versionInfo.toString())
            log.info("Imported legacy Forge version {}", id)
            id
        }

    private suspend fun runModernInstaller(
        installer: Path,
        profile: JsonObject,
        minecraftVersion: String,
        java: Path,
        onOutput: (String) -> Unit,
    ): String {
        // This id locates the installer's output JSON below and is the value returned to the
        // caller.
        val versionId = profile["version"]?.jsonPrimitive?.content
            ?: throw IOException("install_profile.json has no version id")

        // The nanoTime suffix gives each run its own work directory name.
        val work = paths.tmp.resolve("loader-install-${System.nanoTime()}")
        try {
            val linked = withContext(Dispatchers.IO) {
                prepareWorkDir(work, installer, profile, minecraftVersion)
            }
            // --installClient is pointed at the work directory, so the installer writes there
            // instead of into the shared tree; headless mode keeps it from opening a window.
            val command = listOf(
                java.toString(),
                "-Djava.awt.headless=true",
                "-jar", installer.toAbsolutePath().toString(),
                "--installClient", work.toAbsolutePath().toString(),
            )
            log.info("Running loader installer: {}", command.joinToString(" "))
            // This deque is shared between the pump thread and the caller, so every access to it
            // is synchronized on the deque.
            val output = ArrayDeque<String>()
            // runInterruptible turns coroutine cancellation into a thread interrupt, which the
            // catch below handles while waitFor blocks.
            val exitCode = runInterruptible(Dispatchers.IO) {
                // stderr is merged into stdout, so one reader drains both streams and the child
                // cannot stall on a full error pipe.
                val process = ProcessBuilder(command)
                    .directory(work.toFile())
                    .redirectErrorStream(true)
                    .start()
                // Forwards the installer output and keeps its last 25 lines for the error message.
                val pump = thread(isDaemon = true, name = "loader-installer-output") {
                    // Read errors, such as the stream closing when the process is destroyed, are
                    // swallowed so the pump thread ends quietly.
                    runCatching {
                        process.inputStream.bufferedReader().useLines { lines ->
                            lines.forEach { line ->
                                onOutput(line)
                                synchronized(output) {
                                    output.addLast(line)
                                    if (output.size > 25) output.removeFirst()
                                }
                            }
                        }
                    }
                }

                try {
                    // On the 30-minute timeout the process tree is destroyed and -1 is reported,
                    // which fails the check below as "exit -1".
                    if (!process.waitFor(30, TimeUnit.MINUTES)) {
                        ProcessOutput.destroyTree(process)
                        -1
                    } else {
                        // Waiting up to 5 seconds for the pump lets the last lines reach the deque
                        // before the error tail is built.
                        pump.join(5_000)
                        process.exitValue()
                    }
                } catch (cancelled: InterruptedException) {
                    // Kill the installer when the coroutine is cancelled.
                    ProcessOutput.destroyTree(process)
                    // Rethrowing lets the cancellation propagate once the installer is dead.
                    throw cancelled
                }
            }

            val producedVersionJson = work.resolve("versions").resolve(versionId)
                .resolve("$versionId.json")
            if (exitCode != 0 || !Files.isRegularFile(producedVersionJson)) {
                val tail = synchronized(output) { output.joinToString("\n") }
                throw IOException("Loader installer failed (exit $exitCode):\n$tail")
            }

            // Results are copied back only after the checks above pass.
            withContext(Dispatchers.IO) { importResults(work, versionId, linked) }
        } finally {
            // The work directory is removed after a normal return or an installer failure alike.
            withContext(Dispatchers.IO) { FileTrees.deleteRecursively(work, true) }
        }
        return versionId
    }

    /**
     * Stages the work directory the installer runs in and returns the library
     * paths linked from the shared tree, so they are not recorded as produced.
     */
    private fun prepareWorkDir(
        work: Path,
        installer: Path,
        profile: JsonObject,
        minecraftVersion: String,
    ): Set<String> {
        Files.createDirectories(work)
        // Minimal launcher profiles file for the installer.
        Files.writeString(
            work.resolve("launcher_profiles.json"),
            """{"profiles":{},"selectedProfile":null,"clientToken":"","authenticationDatabase":{}}""",
        )

        // Link the vanilla version JSON and client jar into the work directory.
        val versionDir = work.resolve("versions").resolve(minecraftVersion)
        // linkOrCopy skips a missing source, so an uninstalled vanilla version is simply absent
        // from the work directory.
        Files.createDirectories(versionDir)
        linkOrCopy(paths.versionJson(minecraftVersion), versionDir.resolve("$minecraftVersion.json"))
        linkOrCopy(paths.versionJar(minecraftVersion), versionDir.resolve("$minecraftVersion.jar"))

        // Libraries come from two sources: the profile's own library list and the one in the
        // version JSON embedded in the installer jar.
        val libraryCoords = mutableListOf<Library>()
        profile["libraries"]?.let {
            libraryCoords += launcherJson.decodeFromJsonElement(ListSerializer(Library.serializer()), it)
        }
        // Libraries of the version JSON embedded in the installer jar.
        profile["json"]?.jsonPrimitive?.content?.trimStart('/')?.let { embeddedPath ->
            Archives.readZipEntry(installer, embeddedPath)?.let { embedded ->
                libraryCoords += launcherJson.decodeFromString<VersionJson>(embedded).libraries
            }
        }

        val preexisting = HashSet<String>()
        for (lib in libraryCoords) {
            // The path is taken from the download artifact first, then from the Maven coordinate
            // in the name; a library with neither is skipped.
            val relative = lib.downloads?.artifact?.path ?: MavenCoordinate.parseOrNull(lib.name)?.path ?: continue
            val source = paths.libraries.resolve(relative)
            // Only libraries already in the shared tree are linked; the rest are left for the
            // installer to fetch.
            if (Files.isRegularFile(source)) {
                val target = work.resolve("libraries").resolve(relative)
                linkOrCopy(source, target)
                // Backslashes become forward slashes so these entries match the slash-joined paths
                // built in importResults.
                preexisting += relative.replace('\\', '/')
            }
        }
        return preexisting
    }

    /** Copies the libraries and version files the installer wrote back into the shared tree. */
    private fun importResults(work: Path, versionId: String, preexisting: Set<String>) {
        val producedVersionDir = work.resolve("versions").resolve(versionId)
        val targetVersionDir = paths.versionDir(versionId)
        Files.createDirectories(targetVersionDir)

        val producedLibraries = work.resolve("libraries")
        val newLibraries = mutableListOf<String>()
        if (Files.isDirectory(producedLibraries)) {
            Files.walk(producedLibraries).use { stream ->
                stream.filter { Files.isRegularFile(it) }.forEach { produced ->
                    val relative = producedLibraries.relativize(produced).joinToString("/")
                    // A file that was linked in from the shared tree is still copied below if
                    // needed, but it is not recorded as produced by this loader.
                    if (relative !in preexisting) newLibraries += relative
                    val target = paths.libraries.resolve(producedLibraries.relativize(produced).toString())
                    // An existing shared file of equal size is left as it is; only missing files,
                    // or ones whose size differs, are copied.
                    if (!(Files.isRegularFile(target) && Files.size(target) == Files.size(produced))) {
                        copyAtomically(produced, target)
                    }
                }
            }
        }

        // The produced list is written before the version directory is copied.
        writeProducedList(versionId, newLibraries)
        // Copy the produced version directory.
        Files.list(producedVersionDir).use { stream ->
            stream.forEach { copyAtomically(it, targetVersionDir.resolve(it.fileName.toString())) }
        }
    }

    /** Relative paths of the library files recorded as produced for this version, or null if none were recorded. */
    fun producedLibraries(versionId: String): List<String>? {
        val file = paths.versionDir(versionId).resolve(PRODUCED_LIST)
        if (!Files.isRegularFile(file)) return null
        // Entries are trimmed and blank lines dropped, so the trailing newline adds no empty
        // entry; an existing file yields a list, possibly empty, while an absent file yields null.
        return Files.readAllLines(file).map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun writeProducedList(versionId: String, relative: List<String>) {
        val file = paths.versionDir(versionId).resolve(PRODUCED_LIST)
        // Entries are sorted and each ends with a newline; an empty list writes a single newline,
        // which reads back as an empty list rather than null.
        writeAtomically(file, relative.sorted().joinToString("\n", postfix = "\n"))
    }

    /** Hard-links source to target, falling back to a copy. */
    private fun linkOrCopy(source: Path, target: Path) {
        // Nothing happens when the source is missing or the target already exists, so existing
        // targets are never replaced.
        if (!Files.isRegularFile(source) || Files.exists(target)) return
        Files.createDirectories(target.parent)
        try {
            // A hard link shares the file's storage; if linking throws for any reason, such as
            // crossing file systems, a plain copy is made instead.
            Files.createLink(target, source)
        } catch (_: Exception) {
            Files.copy(source, target)
        }
    }

    companion object {
        /** Sidecar listing the library files a Forge-like installer produced. */
        const val PRODUCED_LIST = "allavel-generated-libraries.txt"
    }
}
