package com.allavel.launcher.core.platform

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.update.InstallChannels
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/** Registers the `allavel://` URL scheme with the operating system. */
object UrlSchemeRegistration {
    private val log = LoggerFactory.getLogger(UrlSchemeRegistration::class.java)

    const val DISABLE_PROPERTY = "allavel.registerUrlScheme"
    const val URL_FLAG = "--url"

    /**
     * Registers the `allavel` URL scheme for the current user. Idempotent; a
     * failure is logged and otherwise ignored, never crashes the launcher.
     * Set `-Denzonic.registerUrlScheme=false` to opt out.
     */
    fun registerIfPackaged() {
        // Only the exact value "false" opts out. Any other value still registers.
        if (System.getProperty(DISABLE_PROPERTY) == "false") return
        // A blank jpackage.app-path counts as absent. With no executable resolved, nothing is
        // registered.
        val exe = InstallChannels.launcherExecutable(
            InstallChannels.current,
            System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() },
        ) ?: return
        runCatching {
            when (Platform.current.os) {
                OsFamily.WINDOWS -> registerWindows(exe)
                OsFamily.LINUX -> registerLinux(exe)
                // Nothing is registered on macOS here.
                OsFamily.MACOS -> {}
            }
        }.onFailure { log.warn("Could not register the {}:// URL scheme", AppInfo.URL_SCHEME, it) }
    }

    private fun registerWindows(exe: String) {
        val key = "HKCU\\Software\\Classes\\${AppInfo.URL_SCHEME}"
        val command = windowsOpenCommand(exe)
        // Already registered to this binary - skip, so repeat launches don't
        // rewrite the registry.
        val existing = run("reg", "query", "$key\\shell\\open\\command", "/ve")
        // A failed query's output never contains the command, so an unregistered scheme falls
        // through to the import.
        if (existing.output.contains(command)) return
        // The temp file is removed in finally even when the import fails.
        val regFile = Files.createTempFile("allavel-url-scheme", ".reg")
        try {
            // The .reg file is written as UTF-16LE with a BOM.
            Files.write(
                regFile,
                byteArrayOf(0xFF.toByte(), 0xFE.toByte()) +
                    windowsRegFile(AppInfo.URL_SCHEME, exe).toByteArray(Charsets.UTF_16LE),
            )
            val imported = run("reg", "import", regFile.toString())
            // check throws, and registerIfPackaged's runCatching logs the failure instead of
            // crashing.
            check(imported.exitCode == 0) { "reg import failed (${imported.exitCode}): ${imported.output.trim()}" }
        } finally {
            Files.deleteIfExists(regFile)
        }
        // Verify the import actually left our exact command in place.
        val imported = run("reg", "query", "$key\\shell\\open\\command", "/ve")
        check(imported.exitCode == 0 && imported.output.contains(command)) {
            "open command missing after import: ${imported.output.trim()}"
        }
        log.info("Registered {}:// handler -> {}", AppInfo.URL_SCHEME, exe)
    }

    /** The shell open command: the quoted executable followed by the URL flag and the quoted URL. */
    internal fun windowsOpenCommand(exe: String): String = """"$exe" $URL_FLAG "%1""""

    /** The `.reg` content registering [scheme] under the current user's classes. */
    internal fun windowsRegFile(scheme: String, exe: String): String {
        // Lines are joined with CRLF. The trailing empty entry leaves the file ending in CRLF.
        val root = "HKEY_CURRENT_USER\\Software\\Classes\\$scheme"
        return listOf(
            "Windows Registry Editor Version 5.00",
            "",
            "[$root]",
            "@=${regValue("URL:Allavel Launcher")}",
            "\"URL Protocol\"=\"\"",
            "",
            "[$root\\DefaultIcon]",
            "@=${regValue("\"$exe\",0")}",
            "",
            "[$root\\shell\\open\\command]",
            "@=${regValue(windowsOpenCommand(exe))}",
            "",
        ).joinToString("\r\n")
    }

    private fun registerLinux(exe: String) {
        val home = Paths.get(System.getProperty("user.home"))
        // An unset or blank XDG_DATA_HOME falls back to ~/.local/share.
        val dataHome = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }?.let(Paths::get)
            ?: home.resolve(".local/share")
        val apps = dataHome.resolve("applications")
        Files.createDirectories(apps)
        val desktopFile = apps.resolve("allavel-launcher-url-handler.desktop")
        val content = linuxDesktopEntry(linuxExecCommand(exe))
        // An unchanged file skips both the rewrite and the xdg-mime call.
        if (Files.exists(desktopFile) && Files.readString(desktopFile) == content) return
        Files.writeString(desktopFile, content)
        run("xdg-mime", "default", desktopFile.fileName.toString(), "x-scheme-handler/${AppInfo.URL_SCHEME}")
        log.info("Registered {}:// handler via {}", AppInfo.URL_SCHEME, desktopFile)
    }

    /**
     * Returns the Desktop Entry Exec value for [exe]. When the executable path
     * has no whitespace it is used directly. Otherwise the executable is
     * exposed through a symlink under the launcher root and that
     * whitespace-free path is used. If the link path has whitespace or any
     * filesystem step fails, the quoted executable path is used instead.
     */
    private fun linuxExecCommand(exe: String): String {
        // Whitespace would split the path into separate Exec arguments, so a spaced path needs the
        // symlink or quotes.
        if (exe.none(Char::isWhitespace)) return exe
        val link = LauncherPaths.defaultRoot().resolve("bin").resolve("allavel-launcher")
        if (link.toString().any(Char::isWhitespace)) return "\"$exe\""
        return runCatching {
            Files.createDirectories(link.parent)
            // A link already pointing at exe is kept as it is.
            if (Files.isSymbolicLink(link) && Files.readSymbolicLink(link).toString() != exe) {
                Files.delete(link) // the link points elsewhere; replace it
            }
            // A regular file at the link path makes this throw, which falls back to the quoted
            // path.
            if (!Files.isSymbolicLink(link)) Files.createSymbolicLink(link, Paths.get(exe))
            link.toString()
        }.getOrElse { error ->
            log.warn("Could not create {} -> {}; using the quoted launcher path", link, exe, error)
            "\"$exe\""
        }
    }

    /** The handler's Desktop Entry; the URL is passed as an unquoted `%u` argument. */
    internal fun linuxDesktopEntry(execCommand: String): String =
        """
        [Desktop Entry]
        Type=Application
        Name=Allavel Launcher
        Exec=$execCommand $URL_FLAG %u
        NoDisplay=true
        Terminal=false
        MimeType=x-scheme-handler/${AppInfo.URL_SCHEME};
        """.trimIndent() + "\n"

    private class Result(val exitCode: Int, val output: String)

    private fun run(vararg command: String): Result {
        val out = ProcessOutput.collect(
            ProcessBuilder(*command).redirectErrorStream(true).start(),
            timeout = 10,
            unit = TimeUnit.SECONDS,
        )
        /**
         * A missing exit code becomes -1, so the exitCode == 0 checks treat it as failure.
         */
        return Result(out.exitCode ?: -1, out.output)
    }

    /**
     * Example: C:\A\b.exe becomes "C:\\A\\b.exe", and the quote in "x" becomes \".
     */
    private fun regValue(text: String): String =
        "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
