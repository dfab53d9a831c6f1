package com.allavel.launcher.game

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.platform.CpuArch
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.game.model.Library
import java.io.IOException
import java.nio.file.Path

/**
 * Resolves a version's libraries into concrete downloads and classpath / natives entries for
 * this host.
 */
class LibraryResolver(
    private val librariesDir: Path,
    private val platform: PlatformInfo,
) {
    /**
     * Filters [libraries] by [context] (defaults to this host) and returns the resolved set.
     *
     * Main-classpath libraries are included as [ResolvedLibrary.Kind.CLASSPATH] when their
     * native classifier (if any) matches this host.
     *
     * Old-style per-platform natives (`natives` block + `classifiers` map in `downloads`) are
     * emitted as `NATIVES` entries for the host platform, plus their main artifact if present.
     *
     * Each library is emitted at most once per versionless key.
     */
    fun resolve(
        libraries: List<Library>,
        context: RuleContext = RuleContext(platform),
    ): List<ResolvedLibrary> {
        val entries = mutableListOf<ResolvedLibrary>()
        val seenClasspath = mutableSetOf<String>()

        for (library in libraries) {
            if (!Rules.allows(library.rules, context)) continue
            // Names that do not parse as Maven coordinates are skipped.
            val coord = MavenCoordinate.parseOrNull(library.name) ?: continue

            if (library.natives != null) {
                // Old-style per-platform natives: emit the host's natives jar plus the main artifact, if any.
                val nativesEntry = resolveOldNatives(library, coord)
                // The "#natives" suffix keeps the natives key apart from the plain key. This lets
                // one library emit both its natives jar and its main artifact.
                if (nativesEntry != null && seenClasspath.add(nativesEntry.coordinate.versionlessKey + "#natives")) {
                    entries.add(nativesEntry)
                }
                if (library.downloads?.artifact != null && seenClasspath.add(coord.versionlessKey)) {
                    entries.add(
                        classpathEntry(
                            library = library,
                            coord = coord,
                            path = library.downloads.artifact.path,
                            url = library.downloads.artifact.url,
                            sha1 = library.downloads.artifact.sha1,
                            size = library.downloads.artifact.size,
                        ),
                    )
                }
                continue
            }

            val downloads = library.downloads
            val classifierOnHost = nativeClassifierMatchesHost(coord.classifier)
            if (!classifierOnHost) continue
            // A downloads block without an artifact yields nothing. A library with no downloads
            // block at all still falls through and uses its coordinate path and repository URL.
            if (downloads != null && downloads.artifact == null) continue

            // The first library with a given versionless key wins. Later entries with that key are
            // dropped whatever their version.
            if (seenClasspath.add(coord.versionlessKey)) {
                val artifact = downloads?.artifact
                entries.add(
                    classpathEntry(
                        library = library,
                        coord = coord,
                        path = artifact?.path,
                        url = artifact?.url,
                        sha1 = artifact?.sha1 ?: library.sha1,
                        size = artifact?.size ?: library.size,
                    ),
                )
            }
        }

        return entries
    }

    /** Rejects absolute paths and paths that escape [librariesDir]. */
    private fun libraryFile(relative: String): Path {
        val root = librariesDir.normalize()
        val resolved = root.resolve(relative.replace('\\', '/')).normalize()
        // Both sides are normalized, so "../" segments cannot climb out of the root. An empty or
        // "." path resolves to the root itself and is rejected.
        if (relative.startsWith("/") || relative.startsWith("\\") || resolved == root || !resolved.startsWith(root)) {
            throw IOException("Blocked library path outside the libraries folder: $relative")
        }
        return librariesDir.resolve(relative)
    }

    private fun classpathEntry(
        library: Library,
        coord: MavenCoordinate,
        path: String?,
        url: String?,
        sha1: String?,
        size: Long?,
    ): ResolvedLibrary {
        // A blank or missing path falls back to the coordinate's Maven layout path.
        val relative = path?.takeIf { it.isNotBlank() } ?: coord.path
        val destination = libraryFile(relative)
        // Without an explicit URL, fall back to the library's repository (or Mojang's).
        val downloadUrl =
            url ?: ((library.url?.takeIf { it.isNotBlank() } ?: MOJANG_LIBRARIES).trimEnd('/') + "/" + coord.path)
        // Only a null url triggers the fallback above. An explicit blank url yields no download
        // request, but the entry is still returned.
        val request =
            downloadUrl.takeIf { it.isNotBlank() }?.let {
                DownloadRequest(
                    url = it,
                    target = destination,
                    checksum = Checksum.sha1(sha1),
                    size = size?.takeIf { bytes -> bytes > 0L },
                )
            }
        return ResolvedLibrary(coord, destination, request, ResolvedLibrary.Kind.CLASSPATH)
    }

    /**
     * Resolve an old-style library whose natives are packaged as `<name>:<version>:<classifier>`
     * (e.g. `lwjgl:lwjgl:2.9.4:natives-windows`). Returns null when the library has no natives
     * entry for the host OS.
     */
    private fun resolveOldNatives(
        library: Library,
        coord: MavenCoordinate,
    ): ResolvedLibrary? {
        val nativesMap = library.natives ?: return null
        // natives map is keyed by Mojang's OS name.
        val classifier = nativesMap[platform.os.mojangName] ?: return null
        // Substitute ${arch} with "32" or "64" per Mojang's old-style convention.
        val resolvedClassifier = classifier.replace("\${arch}", if (platform.arch.is64Bit) "64" else "32")
        val classifierDownload = library.downloads?.classifiers?.get(resolvedClassifier)
        val derivedCoord = coord.withClassifier(resolvedClassifier)
        val path = classifierDownload?.path?.takeIf { it.isNotBlank() } ?: derivedCoord.path
        // The URL always has a value here, so old-style natives always carry a download request.
        val url =
            classifierDownload?.url?.takeIf { it.isNotBlank() }
                ?: ((library.url?.takeIf { it.isNotBlank() } ?: MOJANG_LIBRARIES).trimEnd('/') + "/" + derivedCoord.path)
        val destination = libraryFile(path)
        val request =
            DownloadRequest(
                url = url,
                target = destination,
                checksum = Checksum.sha1(classifierDownload?.sha1),
                size = classifierDownload?.size?.takeIf { it > 0L },
            )

        return ResolvedLibrary(
            coordinate = derivedCoord,
            file = destination,
            download = request,
            kind = ResolvedLibrary.Kind.NATIVES,
            extractExclude = library.extract?.exclude ?: emptyList(),
        )
    }

    /**
     * True if a Maven classifier fits this host. Cases:
     *  - null or not starting with `natives-`: always matches.
     *  - `natives-<os>` with an unknown OS: matches.
     *  - `natives-<os>`: OS must match; the arch is taken to be x64.
     *  - `natives-<os>-<arch>`: OS and arch must match this host; an unknown arch never matches.
     */
    fun nativeClassifierMatchesHost(classifier: String?): Boolean {
        if (classifier == null) return true
        // Non-native classifiers are always included.
        if (!classifier.startsWith("natives-")) return true
        val rest = classifier.removePrefix("natives-")
        // Split at most once: "windows-x86_64" → ["windows", "x86_64"]; "windows" → ["windows"]
        val parts = rest.split('-', limit = 2)
        val os =
            when (parts[0]) {
                "windows" -> OsFamily.WINDOWS
                "macos", "osx" -> OsFamily.MACOS
                "linux" -> OsFamily.LINUX
                else -> return true  // unknown OS prefix — include rather than drop silently
            }
        if (os != platform.os) return false
        val arch =
            when (parts.getOrNull(1)) {
                null -> CpuArch.X64  // no arch suffix is treated as x64
                "x86" -> CpuArch.X86
                "x86_64", "x64", "amd64" -> CpuArch.X64
                "arm64", "aarch64" -> CpuArch.ARM64
                "arm32", "arm" -> CpuArch.ARM32
                else -> return false  // unknown arch — exclude
            }
        return arch == platform.arch
    }

    companion object {
        const val MOJANG_LIBRARIES = "https://libraries.minecraft.net/"
    }
}
