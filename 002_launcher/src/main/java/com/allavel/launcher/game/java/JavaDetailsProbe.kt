package com.allavel.launcher.game.java

import com.allavel.launcher.core.platform.ProcessOutput
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * Probe metadata chi tiết của một java executable: version/major + vendor + os.arch.
 *
 * Hai bước:
 * 1) đọc file `release` ở `<bin>/../release`;
 * 2) fallback: chạy `java -XshowSettings:properties -version`, chờ tối đa 15 giây,
 *    parse cả stdout lẫn stderr (ProcessBuilder.redirectErrorStream(true) gộp).
 *
 * Quote quanh giá trị trong `release` (`JAVA_VERSION="17.0.11"`) được bỏ nhờ `"?` trong regex.
 */
object JavaDetailsProbe {

    /**
     * Thử file `release` trước; nếu không ra kết quả thì chạy process.
     * Lỗi khi chạy process trả về null.
     */
    fun probe(executable: Path): JavaDetails? {
        val fromRelease = fromRelease(executable)
        if (fromRelease != null) return fromRelease
        // Any exception from starting or collecting the process yields null.
        return runCatching { fromProcess(executable) }.getOrNull()
    }

    /** File release nằm ở `<bin>/../release`; lỗi khi đọc trả về null. */
    private fun fromRelease(executable: Path): JavaDetails? {
        val binDir = executable.toAbsolutePath().parent ?: return null
        // The parent is null when bin sits at a filesystem root.
        val releaseFile = binDir.parent?.resolve("release") ?: return null
        if (!Files.isRegularFile(releaseFile)) return null
        return runCatching {
            // ISO-8859-1 maps every byte to a character, so decoding cannot fail on non-UTF-8
            // bytes.
            val text = Files.readString(releaseFile, Charsets.ISO_8859_1)
            parseRelease(text)
        }.getOrNull()
    }

    /**
     * Dạng dòng `JAVA_VERSION="17.0.11"`, `IMPLEMENTOR="Eclipse Adoptium"`, `OS_ARCH=amd64`
     * (quote không bắt buộc). Thiếu version hoặc không lấy được major → null.
     */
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

    /**
     * `-XshowSettings:properties -version` in các dòng
     * `    java.version = ...` / `    java.vendor = ...` / `    os.arch = ...`.
     * java.version missing → fallback parse version/major qua
     * [JavaVersionProbe.parseVersionOutput]; vẫn null → null.
     */
    fun parseProperties(text: String): JavaDetails? {
        val version = parsePropertiesProp(text, "java.version")
        if (version == null) {
            val jv = JavaVersionProbe.parseVersionOutput(text) ?: return null
            return JavaDetails(version = jv.version, major = jv.major, vendor = null, arch = null)
        }
        val major = JavaVersionProbe.major(version) ?: return null
        return JavaDetails(
            version = version,
            major = major,
            vendor = parsePropertiesProp(text, "java.vendor"),
            arch = parsePropertiesProp(text, "os.arch"),
        )
    }

    private fun fromProcess(executable: Path): JavaDetails? {
        // Dùng 'java.exe' thay vì 'javaw.exe' nếu có
        var exe = executable
        // The match is case-sensitive, and the swap happens only when java.exe exists beside it.
        if (exe.fileName.toString() == "javaw.exe") {
            val javaExe = exe.resolveSibling("java.exe")
            if (Files.isRegularFile(javaExe)) exe = javaExe
        }
        val builder = ProcessBuilder(exe.toString(), "-XshowSettings:properties", "-version")
        // Merges stderr into stdout so a single output string is parsed.
        builder.redirectErrorStream(true)
        val process = builder.start()
        val completed = ProcessOutput.collect(process, 15, TimeUnit.SECONDS)
        return parseProperties(completed.output)
    }

    private fun parseReleaseField(text: String, name: String): String? {
        // Multiline mode lets ^ match each line start. The quotes are optional and the value stops
        // at a quote or line break, so JAVA_VERSION="17.0.11" and JAVA_VERSION=17.0.11 both give
        // 17.0.11.
        val pattern = Regex("(?m)^$name=\"?([^\"\\r\\n]*)\"?")
        val raw = pattern.find(text)?.groupValues?.get(1)?.trim() ?: return null
        // An empty value such as IMPLEMENTOR="" counts as absent.
        return raw.ifEmpty { null }
    }

    private fun parsePropertiesProp(text: String, name: String): String? {
        // The name is escaped because property names contain dots. The separator must be exactly "
        // = ", and leading indentation is allowed.
        val pattern = Regex("(?m)^\\s*${Regex.escape(name)} = (.+)$")
        val raw = pattern.find(text)?.groupValues?.get(1)?.trim() ?: return null
        return raw.ifEmpty { null }
    }
}
