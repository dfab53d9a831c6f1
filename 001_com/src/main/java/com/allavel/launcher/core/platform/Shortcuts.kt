package com.allavel.launcher.core.platform

import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.update.InstallChannels
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.slf4j.LoggerFactory

/**
 * Creates native shortcuts that run a launcher command. Windows shortcuts are `.lnk` files written
 * and read back by PowerShell/WScript through a temporary ASCII filename, on Linux a freedesktop
 * desktop entry is written directly, and on macOS the shortcut is a `.command` script.
 * `InstallChannels.launcherExecutable` resolves the installed executable the shortcut runs.
 */
object Shortcuts {
    private val log = LoggerFactory.getLogger(Shortcuts::class.java)

    /** The launch command for a shortcut: the app executable plus the CLI arguments. */
    fun command(
        os: OsFamily,
        arguments: List<String>,
        fallbackLink: String,
        packagedExecutable: String? = InstallChannels.launcherExecutable(
            InstallChannels.current,
            System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() },
        ),
    ): ShortcutCommand {
        val executable = packagedExecutable?.let { if (os == OsFamily.MACOS) macAppBundle(it) else it }
        return when {
            // Open the app bundle as a new instance; everything after --args goes to the app.
            executable != null && os == OsFamily.MACOS -> ShortcutCommand("/usr/bin/open", listOf("-n", "-a", executable, "--args") + arguments)
            executable != null -> ShortcutCommand(executable, arguments)
            // No installed executable: open the fallback link with the system handler.
            os == OsFamily.WINDOWS -> ShortcutCommand("${System.getenv("SystemRoot") ?: "C:\\Windows"}\\explorer.exe", listOf(fallbackLink))
            os == OsFamily.MACOS -> ShortcutCommand("/usr/bin/open", listOf(fallbackLink))
            else -> ShortcutCommand("xdg-open", listOf(fallbackLink))
        }
    }

    /** `/.../Allavel Launcher.app/Contents/MacOS/Allavel Launcher` -> `/.../Allavel Launcher.app`. */
    internal fun macAppBundle(executable: String): String? =
        executable.lastIndexOf(".app/").takeIf { it > 0 }?.let { executable.substring(0, it + ".app".length) }

    /**
     * A safe file name from a display name: control characters, DEL and `<>:"/\|?*` replaced,
     * trimmed, trailing dots and spaces stripped, cut to 100 characters, and Windows reserved base
     * names (CON, NUL, LPT1, ...) suffixed. Falls back to "Minecraft" when nothing usable is left.
     */
    fun fileName(name: String): String {
        val cleaned = name.map { if (it < ' ' || it == '\u007f' || it in "<>:\"/\\|?*") '_' else it }
            .joinToString("").trim().trimEnd('.', ' ').take(100).trimEnd('.', ' ')
        val base = if (SafePaths.isReservedWindowsName(cleaned)) "${cleaned}_" else cleaned
        return base.ifEmpty { "Minecraft" }.takeIf { SafePaths.isSafeFileName(it) } ?: "Minecraft"
    }

    /** Creates the shortcuts at the given locations and returns the written files. */
    fun create(spec: ShortcutSpec, locations: Set<ShortcutLocation>, os: OsFamily = Platform.current.os): List<Path> =
        locations.map { location ->
            when (os) {
                OsFamily.WINDOWS -> createWindows(spec, windowsFolder = if (location == ShortcutLocation.DESKTOP) "Desktop" else "Programs")
                OsFamily.LINUX -> writeLinux(spec, if (location == ShortcutLocation.DESKTOP) linuxDesktopDir() else linuxApplicationsDir())
                OsFamily.MACOS -> writeMac(spec, Paths.get(System.getProperty("user.home"), "Desktop"))
            }
        }

    /**
     * Writes a `.lnk` in [directory], or in the Windows special folder named [windowsFolder] when no
     * directory is given (for example "Desktop" or "Programs"). Returns the written file path. The
     * write is read back to confirm the target and arguments landed.
     */
    fun createWindows(spec: ShortcutSpec, directory: Path? = null, windowsFolder: String = "Desktop"): Path {
        val env = mapOf(
            "ENZ_SC_DIR" to (directory?.toAbsolutePath()?.toString() ?: ""),
            "ENZ_SC_SPECIAL" to windowsFolder,
            "ENZ_SC_FILE" to "${spec.fileStem}.lnk",
            "ENZ_SC_TARGET" to spec.command.executable,
            "ENZ_SC_ARGS" to windowsArguments(spec.command.arguments),
            "ENZ_SC_WORKDIR" to (Paths.get(spec.command.executable).parent?.toString() ?: ""),
            "ENZ_SC_DESC" to spec.description.take(250),
            "ENZ_SC_ICON" to (spec.icon?.toAbsolutePath()?.toString() ?: ""),
        )
        val output = powershell(CREATE_SCRIPT, env)
        val written = parseWindowsLink(output)
        val expectedArguments = env.getValue("ENZ_SC_ARGS")
        if (!written.target.equals(spec.command.executable, ignoreCase = true) || written.arguments != expectedArguments) {
            throw IOException("The shortcut ${written.path} was written but reads back as '${written.target} ${written.arguments}'")
        }
        log.info("Created shortcut {} -> {} {}", written.path, written.target, written.arguments)
        return written.path
    }

    /** Target, arguments and icon of an existing `.lnk` as Windows sees them. */
    data class WindowsLink(val path: Path, val target: String, val arguments: String, val icon: String)

    fun readWindows(lnk: Path): WindowsLink =
        parseWindowsLink(powershell(READ_SCRIPT, mapOf("ENZ_SC_PATH" to lnk.toAbsolutePath().toString())))

    private fun parseWindowsLink(output: String): WindowsLink {
        val lines = output.lines().map { it.trimEnd('\r') }
        val start = lines.indexOf(MARKER)
        if (start < 0) throw IOException("Unexpected PowerShell output: ${output.take(400)}")
        return WindowsLink(
            path = Paths.get(lines[start + 1]),
            target = lines[start + 2],
            arguments = lines.getOrElse(start + 3) { "" },
            icon = lines.getOrElse(start + 4) { "" },
        )
    }

    /**
     * Joins [args] into one `.lnk` Arguments string using the CommandLineToArgvW rules the launched
     * process applies, so args go through verbatim: paths with spaces, embedded quotes and BARE
     * trailing backslashes (`C:\my games\` - it must not swallow the closing quote) all survive.
     */
    fun windowsArguments(args: List<String>): String = args.joinToString(" ") { arg ->
        if (arg.isNotEmpty() && arg.none { it == ' ' || it == '\t' || it == '"' }) {
            arg
        } else {
            buildString {
                append('"')
                var pendingBackslashes = 0
                for (ch in arg) {
                    when (ch) {
                        '\\' -> pendingBackslashes++
                        '"' -> {
                            // Backslashes before a quote (and the quote itself) are escaped 2n+1.
                            append("\\".repeat(pendingBackslashes * 2 + 1))
                            append('"')
                            pendingBackslashes = 0
                        }
                        else -> {
                            // Backslashes not followed by a quote are literal.
                            append("\\".repeat(pendingBackslashes))
                            pendingBackslashes = 0
                            append(ch)
                        }
                    }
                }
                // Trailing backslashes run straight into the closing quote: double them.
                append("\\".repeat(pendingBackslashes * 2))
                append('"')
            }
        }
    }

    /**
     * Runs a PowerShell script with [env] passed as environment variables (so names/paths with any
     * character survive), via `-EncodedCommand` (UTF-16LE base64: no quoting problems at all).
     * stderr is merged into stdout and the whole output is read as UTF-8.
     */
    private fun powershell(script: String, env: Map<String, String>): String {
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        val process = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive",
            "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded,
        )
            .redirectErrorStream(true)
            .apply { environment().putAll(env) }
            .start()
        process.outputStream.close()
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw IOException("PowerShell did not finish creating the shortcut")
        }
        if (process.exitValue() != 0) throw IOException("PowerShell failed (${process.exitValue()}): ${errorText(output).take(600)}")
        return output
    }

    /** The human messages out of a PowerShell error stream (CLIXML `<S S="Error">` runs), decoded. */
    private fun errorText(output: String): String {
        val messages = Regex("""<S S="Error">(.*?)</S>""").findAll(output).map { it.groupValues[1] }.toList()
        if (messages.isEmpty()) return output.trim()
        return messages.joinToString("").replace("_x000D_", "").replace("_x000A_", " ")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
            .trim()
    }

    /** The freedesktop desktop entry for a shortcut. Pure; [writeLinux] writes exactly this. */
    fun linuxDesktopEntry(spec: ShortcutSpec): String = buildString {
        appendLine("[Desktop Entry]")
        appendLine("Type=Application")
        appendLine("Version=1.0")
        appendLine("Name=${desktopValue(spec.name)}")
        appendLine("Comment=${desktopValue(spec.description)}")
        appendLine("Exec=${(listOf(spec.command.executable) + spec.command.arguments).joinToString(" ") { desktopExecArg(it) }}")
        spec.icon?.let { appendLine("Icon=${desktopValue(it.toAbsolutePath().toString())}") }
        appendLine("Terminal=false")
        appendLine("Categories=Game;")
    }

    /** One `Exec` argument, quoted only when needed and with the characters the spec escapes. */
    internal fun desktopExecArg(arg: String): String {
        val needsQuoting = arg.isEmpty() || arg.any { it == ' ' || it == '\t' || it == '\n' || it == '"' || it == '\'' || it == '\\' || it == '>' || it == '<' || it == '~' || it == '|' || it == '&' || it == ';' || it == '$' || it == '*' || it == '?' || it == '#' || it == '(' || it == ')' || it == '`' }
        val quoted = if (!needsQuoting) arg else "\"" + arg.flatMap { if (it == '"' || it == '`' || it == '$' || it == '\\') listOf('\\', it) else listOf(it) }.joinToString("") + "\""
        // A literal % must be written as %% so it is not read as a field code.
        return desktopValue(quoted.replace("%", "%%"))
    }

    /** The freedesktop desktop-entry value escapes for backslash, newline, CR and tab; other control characters are dropped. */
    internal fun desktopValue(text: String): String = buildString {
        for (ch in text) when (ch) {
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> if (ch.code >= 0x20) append(ch)
        }
    }

    /** Writes a `.desktop` in [directory] (the desktop folder or the applications folder). Returns the path. */
    fun writeLinux(spec: ShortcutSpec, directory: Path): Path {
        Files.createDirectories(directory)
        val file = directory.resolve("allavel-${spec.fileStem.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.ifEmpty { "instance" }}.desktop")
        Files.writeString(file, linuxDesktopEntry(spec))
        runCatching { file.toFile().setExecutable(true, true) }
        // Mark the entry trusted; best effort, gio may be missing.
        runCatching { ProcessBuilder("gio", "set", file.toString(), "metadata::trusted", "true").redirectErrorStream(true).start().waitFor(5, TimeUnit.SECONDS) }
        return file
    }

    private fun linuxDesktopDir(): Path {
        val xdg = runCatching {
            val process = ProcessBuilder("xdg-user-dir", "DESKTOP").redirectErrorStream(true).start()
            ProcessOutput.collect(process, 5, TimeUnit.SECONDS).output.trim()
                .takeIf { it.startsWith("/") }?.let { Paths.get(it) }
        }.getOrNull()
        return xdg ?: Paths.get(System.getProperty("user.home"), "Desktop")
    }

    private fun linuxApplicationsDir(): Path {
        val dataHome = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }
        return (dataHome?.let { Paths.get(it) } ?: Paths.get(System.getProperty("user.home"), ".local/share")).resolve("applications")
    }

    /**
     * The command line as a /bin/sh script, each word single-quoted by [shellQuote] so names and
     * paths with spaces survive re-tokenisation. Pure.
     */
    fun macCommandScript(command: ShortcutCommand): String =
        "#!/bin/sh\nexec " + (listOf(command.executable) + command.arguments).joinToString(" ") { shellQuote(it) } + "\n"

    internal fun shellQuote(word: String): String = "'" + word.replace("'", "'\\''") + "'"

    /** macOS shortcut: an executable `.command` script that runs the shortcut's command. Returns the path. */
    fun writeMac(spec: ShortcutSpec, directory: Path): Path {
        Files.createDirectories(directory)
        val file = directory.resolve("${spec.fileStem}.command")
        Files.writeString(file, macCommandScript(spec.command))
        runCatching { file.toFile().setExecutable(true, true) }
        return file
    }

    ///////////////////////////////////////////////////////////////////////////
    // Icon: ico container with PNG entries
    ///////////////////////////////////////////////////////////////////////////

    /** An ICO file holding PNG entries at 16, 32, 48 and 256 pixels. Pure ImageIO. */
    fun ico(image: BufferedImage): ByteArray {
        val sizes = listOf(16, 32, 48, 256)
        val pngs = sizes.map { size -> ByteArrayOutputStream().also { ImageIO.write(fit(image, size), "png", it) }.toByteArray() }
        val out = ByteBuffer.allocate(6 + 16 * sizes.size).order(ByteOrder.LITTLE_ENDIAN)
        out.putShort(0).putShort(1).putShort(sizes.size.toShort())
        var offset = 6 + 16 * sizes.size
        sizes.forEachIndexed { index, size ->
            out.put((if (size >= 256) 0 else size).toByte()) // width and height, 0 means 256
                .put((if (size >= 256) 0 else size).toByte())
                .put(0).put(0) // colors, reserved
                .putShort(1).putShort(32) // planes, bit count
                .putInt(pngs[index].size).putInt(offset)
            offset += pngs[index].size
        }
        return ByteArrayOutputStream().apply { write(out.array()); pngs.forEach { write(it) } }.toByteArray()
    }

    fun fit(image: BufferedImage, size: Int): BufferedImage {
        val canvas = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val scale = minOf(size.toDouble() / image.width, size.toDouble() / image.height)
        val w = (image.width * scale).toInt().coerceAtLeast(1)
        val h = (image.height * scale).toInt().coerceAtLeast(1)
        val g = canvas.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(image, (size - w) / 2, (size - h) / 2, w, h, null)
        } finally {
            g.dispose()
        }
        return canvas
    }

    /**
     * The WshShortcut save script. The shortcut is first saved under an ASCII temporary name, because
     * WshShortcut writes its file through the ANSI code page and would mangle a Unicode path; the
     * real name is applied by File.Move, which is Unicode-safe.
     */
    private val CREATE_SCRIPT = """
        ${'$'}ErrorActionPreference = 'Stop'
        ${'$'}ProgressPreference = 'SilentlyContinue'
        [Console]::OutputEncoding = [System.Text.Encoding]::UTF8
        ${'$'}dir = ${'$'}env:ENZ_SC_DIR
        if (-not ${'$'}dir) { ${'$'}dir = [Environment]::GetFolderPath(${'$'}env:ENZ_SC_SPECIAL) }
        if (-not (Test-Path -LiteralPath ${'$'}dir)) { New-Item -ItemType Directory -Path ${'$'}dir -Force | Out-Null }
        ${'$'}path = [System.IO.Path]::Combine(${'$'}dir, ${'$'}env:ENZ_SC_FILE)
        # WshShortcut converts its path to the ANSI code page: save under an ASCII name, then rename (Unicode-safe).
        ${'$'}temp = [System.IO.Path]::Combine(${'$'}dir, 'allavel-' + [Guid]::NewGuid().ToString('N') + '.lnk')
        ${'$'}shell = New-Object -ComObject WScript.Shell
        ${'$'}link = ${'$'}shell.CreateShortcut(${'$'}temp)
        ${'$'}link.TargetPath = ${'$'}env:ENZ_SC_TARGET
        ${'$'}link.Arguments = ${'$'}env:ENZ_SC_ARGS
        if (${'$'}env:ENZ_SC_WORKDIR) { ${'$'}link.WorkingDirectory = ${'$'}env:ENZ_SC_WORKDIR }
        ${'$'}link.Description = ${'$'}env:ENZ_SC_DESC
        if (${'$'}env:ENZ_SC_ICON) { ${'$'}link.IconLocation = ${'$'}env:ENZ_SC_ICON + ',0' }
        ${'$'}link.Save()
        ${'$'}check = ${'$'}shell.CreateShortcut(${'$'}temp)
        if ([System.IO.File]::Exists(${'$'}path)) { [System.IO.File]::Delete(${'$'}path) }
        [System.IO.File]::Move(${'$'}temp, ${'$'}path)
        [Console]::Out.WriteLine('$MARKER')
        [Console]::Out.WriteLine(${'$'}path)
        [Console]::Out.WriteLine(${'$'}check.TargetPath)
        [Console]::Out.WriteLine(${'$'}check.Arguments)
        [Console]::Out.WriteLine(${'$'}check.IconLocation)
    """.trimIndent()

    private val READ_SCRIPT = """
        ${'$'}ErrorActionPreference = 'Stop'
        ${'$'}ProgressPreference = 'SilentlyContinue'
        [Console]::OutputEncoding = [System.Text.Encoding]::UTF8
        if (-not (Test-Path -LiteralPath ${'$'}env:ENZ_SC_PATH)) { throw "No shortcut at ${'$'}env:ENZ_SC_PATH" }
        # Read an ASCII-named copy (WshShortcut paths are ANSI).
        ${'$'}temp = [System.IO.Path]::Combine([System.IO.Path]::GetTempPath(), 'allavel-' + [Guid]::NewGuid().ToString('N') + '.lnk')
        [System.IO.File]::Copy(${'$'}env:ENZ_SC_PATH, ${'$'}temp)
        try { ${'$'}check = (New-Object -ComObject WScript.Shell).CreateShortcut(${'$'}temp) } finally { [System.IO.File]::Delete(${'$'}temp) }
        [Console]::Out.WriteLine('$MARKER')
        [Console]::Out.WriteLine(${'$'}env:ENZ_SC_PATH)
        [Console]::Out.WriteLine(${'$'}check.TargetPath)
        [Console]::Out.WriteLine(${'$'}check.Arguments)
        [Console]::Out.WriteLine(${'$'}check.IconLocation)
    """.trimIndent()

    private const val MARKER = "ALLAVEL-SHORTCUT"
}
