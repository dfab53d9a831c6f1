package com.allavel.launcher.game.java

import com.allavel.launcher.core.platform.ProcessOutput
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.isRegularFile

/**
 * Probe detail Java senza aprire UI e senza far partire Minecraft.
 *
 * Prima prova `release` (alla radice del JDK/JRE); se non basta, legge i
 * system properties dal processo Java con timeout.
 */
object JavaDetailsProbe {
    /**
     * Reading the release file comes first because it needs no process. Any failure while running
     * Java gives null.
     */
    fun probe(executable: Path): JavaDetails? =
        fromRelease(executable) ?: runCatching { fromProcess(executable) }.getOrNull()

    fun parseRelease(text: String): JavaDetails? {
        val version = parseReleaseField(text, "JAVA_VERSION") ?: return null
        val major = JavaVersionProbe.major(version) ?: return null
        return JavaDetails(
            version = version,
            major = major,
            vendor = parseReleaseField(text, "IMPLEMENTOR"),
            arch = parseReleaseField(text, "OS_ARCH"),
        )
    }

    fun parseProperties(text: String): JavaDetails? {
        val version = parsePropertyValue(text, "java.version") ?: run {
            // Without a properties block, only the -version text is left, so vendor and arch stay
            // null.
            val versionInfo = JavaVersionProbe.parseVersionOutput(text) ?: return null
            return JavaDetails(
                version = versionInfo.version,
                major = versionInfo.major,
                vendor = null,
                arch = null,
            )
        }
        val major = JavaVersionProbe.major(version) ?: return null
        return JavaDetails(
            version = version,
            major = major,
            vendor = parsePropertyValue(text, "java.vendor"),
            arch = parsePropertyValue(text, "os.arch"),
        )
    }

    private fun fromRelease(executable: Path): JavaDetails? {
        // `<jdk>/bin/java.exe` → `<jdk>/release`.
        val home = executable.toAbsolutePath().parent?.parent ?: return null
        val release = home.resolve("release")
        if (!Files.isRegularFile(release)) return null
        return runCatching {
            // ISO_8859_1 maps every byte to a character, so odd bytes in the file never make
            // decoding fail.
            parseRelease(Files.readString(release, Charsets.ISO_8859_1))
        }.getOrNull()
    }

    private fun fromProcess(executable: Path): JavaDetails? {
        // Per javaw.exe, se accanto c'è `java.exe`, usiamo quello come
        // processo diagnostico.
        val probeExe = if (executable.fileName.toString() == "javaw.exe") {
            val sibling = executable.resolveSibling("java.exe")
            if (sibling.isRegularFile()) sibling else executable
        } else executable

        val process = ProcessBuilder(
            probeExe.toString(),
            "-XshowSettings:properties",
            "-version",
        )
            .redirectErrorStream(true)
            .start()
        // The 15-second cap stops a hung Java process from blocking the probe.
        val result = ProcessOutput.collect(process, 15, TimeUnit.SECONDS)
        return parseProperties(result.output)
    }

    private fun parseReleaseField(text: String, name: String): String? {
        // Quotes around the value are optional, and the value stops at a quote or line end, so
        // JAVA_VERSION="17.0.9" gives 17.0.9. A blank value counts as absent.
        val regex = Regex("(?m)^$name=\"?([^\"\\r\\n]*)\"?")
        return regex.find(text)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun parsePropertyValue(text: String, name: String): String? {
        // Escaping keeps the dots in names like java.version literal. Only indented "name = value"
        // lines, as printed by -XshowSettings:properties, will match.
        val regex = Regex("(?m)^\\s*${Regex.escape(name)} = (.+)$")
        return regex.find(text)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
    }
}
