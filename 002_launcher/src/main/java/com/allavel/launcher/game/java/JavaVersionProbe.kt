/*
 * Determines the version of a Java executable. probe first reads the JAVA_VERSION entry from the
 * release file two directories above the executable. Only if that yields nothing does it run the
 * executable with -version and parse the quoted version string. Both paths use major to reduce the
 * string to a major number.
 */
package com.allavel.launcher.game.java

import com.allavel.launcher.core.platform.ProcessOutput
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.isRegularFile

internal object JavaVersionProbe {
    /**
     * Any exception from starting or reading the process yields null instead of propagating.
     */
    fun probe(executable: Path): JavaVersionInfo? =
        fromReleaseFile(executable)
            ?: runCatching { fromProcess(executable) }.getOrNull()

    fun major(version: String): Int? {
        // Example: "1.8.0_292" splits to [1, 8, 0, 292], giving 8, and "17.0.2+8" gives 17. A
        // non-numeric first part yields null.
        val parts = version.trim().split('.', '_', '-', '+')
        val first = parts.getOrNull(0)?.toIntOrNull() ?: return null
        // Legacy "1.x" versions carry the major number in the second part.
        return when (first) {
            1 -> parts.getOrNull(1)?.toIntOrNull()
            else -> first
        }
    }

    fun parseRelease(text: String): JavaVersionInfo? {
        val version = Regex("(?m)^JAVA_VERSION=\"?([^\"\\r\\n]+)\"?")
            .find(text)
            ?.groupValues
            ?.get(1)
            ?: return null
        val major = major(version) ?: return null
        return JavaVersionInfo(version, major)
    }

    fun parseVersionOutput(text: String): JavaVersionInfo? {
        val version = Regex("version \"([^\"]+)\"")
            .find(text)
            ?.groupValues
            ?.get(1)
            ?: return null
        val major = major(version) ?: return null
        return JavaVersionInfo(version, major)
    }

    private fun fromReleaseFile(executable: Path): JavaVersionInfo? {
        // Assumes the layout home/bin/java, so a path without two parent levels returns null.
        val home = executable.toAbsolutePath().parent?.parent ?: return null
        val release = home.resolve("release")
        if (!release.isRegularFile()) return null
        return runCatching { parseRelease(Files.readString(release, Charsets.ISO_8859_1)) }.getOrNull()
    }

    private fun fromProcess(executable: Path): JavaVersionInfo? {
        // Prefer java.exe next to javaw.exe when it exists.
        val runnable = if (executable.fileName.toString() == "javaw.exe") {
            executable.resolveSibling("java.exe").takeIf { it.isRegularFile() } ?: executable
        } else {
            executable
        }
        // Merging stderr matters because java -version prints its banner there.
        val process = ProcessBuilder(runnable.toString(), "-version")
            .redirectErrorStream(true)
            .start()
        return parseVersionOutput(ProcessOutput.collect(process, 15, TimeUnit.SECONDS).output)
    }
}
