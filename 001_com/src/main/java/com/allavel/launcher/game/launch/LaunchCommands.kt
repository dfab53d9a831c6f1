package com.allavel.launcher.game.launch

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The per-profile launch-lifecycle shell commands: optional shell command lines executed around
 * the game lifecycle.
 *
 * One command line is run through the platform shell (`/bin/sh -c` on Unix, `cmd.exe /c` on
 * Windows) with the `INST_*` values available. On Windows only the documented `INST_*` names are
 * turned into `cmd` delayed variables (`!INST_NAME!`).
 */
object LaunchCommands {

    const val INST_NAME = "INST_NAME"
    const val INST_ID = "INST_ID"
    const val INST_DIR = "INST_DIR"
    const val INST_MC_DIR = "INST_MC_DIR"
    const val INST_JAVA = "INST_JAVA"

    /** All supported placeholder names. */
    val NAMES: List<String> = listOf(INST_NAME, INST_ID, INST_DIR, INST_MC_DIR, INST_JAVA)

    /** Default time limit for one command, in seconds. */
    const val DEFAULT_TIMEOUT_SECONDS = 120L

    /** How many trailing output lines are surfaced when a command fails. */
    private const val ERROR_TAIL_LINES = 12

    /**
     * The effective `INST_* → value` map for one instance. Paths are absolute. `INST_JAVA` is
     * empty when no Java path is given.
     */
    fun variables(
        name: String,
        id: String,
        instanceDir: Path,
        gameDir: Path,
        javaPath: Path?,
    ): Map<String, String> = buildMap {
        put(INST_NAME, name)
        put(INST_ID, id)
        put(INST_DIR, instanceDir.toAbsolutePath().toString())
        put(INST_MC_DIR, gameDir.toAbsolutePath().toString())
        put(INST_JAVA, javaPath?.toAbsolutePath()?.toString().orEmpty())
    }

    /** Instance value when non-blank, otherwise the launcher default (also trimmed); null = skip. */
    fun effective(instanceValue: String, defaultValue: String): String? =
        instanceValue.trim().ifEmpty { defaultValue.trim() }.takeIf(String::isNotEmpty)

    /**
     * The platform shell for a one-line command: `/bin/sh` on POSIX, `cmd.exe` under `SystemRoot`
     * (or `C:\Windows` when it is unset, blank or relative) on Windows.
     */
    fun shellExecutable(os: OsFamily, env: (String) -> String? = System::getenv): String =
        if (os == OsFamily.WINDOWS) {
            val systemRoot = env("SystemRoot")?.takeIf { it.isNotBlank() && Path.of(it).isAbsolute() }
                ?: "C:\\Windows"
            Path.of(systemRoot, "System32", "cmd.exe").toString()
        } else {
            "/bin/sh"
        }

    /**
     * The full argv for a one-line command. Windows runs `cmd /d /v:on /s /c "..."` with the
     * placeholders rewritten by [windowsCommand]; other systems run `sh -c <command>`.
     */
    fun shellArgv(os: OsFamily, command: String, env: (String) -> String? = System::getenv): List<String> =
        if (os == OsFamily.WINDOWS) {
            listOf(
                shellExecutable(os, env),
                "/d",
                "/v:on",
                "/s",
                "/c",
                "\"${windowsCommand(command)}\"",
            )
        } else {
            listOf(shellExecutable(os, env), "-c", command)
        }

    /**
     * Replace only the documented placeholders (`${INST_FOO}`, `$INST_FOO`, `%INST_FOO%`) with cmd
     * delayed-variable references (`!INST_FOO!`). Any other reference is left unchanged.
     */
    fun windowsCommand(command: String): String {
        val dollarExpanded = dollarRef.replace(command) { match ->
            // Only one of the two alternatives captures the name.
            val name = match.groupValues[1].ifEmpty { match.groupValues[2] }
            windowsCommandRef(name, match.value)
        }
        return percentRef.replace(dollarExpanded) { match -> windowsCommandRef(match.groupValues[1], match.value) }
    }

    private fun windowsCommandRef(name: String, original: String): String =
        if (name in NAMES) "!$name!" else original

    /** `PATH` keeping only non-blank absolute entries that lie outside [instanceDir]. */
    fun cleanPath(path: String, os: OsFamily, instanceDir: Path): String {
        val separator = if (os == OsFamily.WINDOWS) ";" else ":"
        val instance = instanceDir.toAbsolutePath().normalize()
        return path.split(separator)
            .filter { element ->
                val candidate = runCatching { Path.of(element.trim().trim('"')) }.getOrNull()
                element.isNotBlank() && candidate != null &&
                    candidate.isAbsolute && !candidate.normalize().startsWith(instance)
            }
            .joinToString(separator)
    }

    /**
     * The command environment: [extra] merged into [target], with every `PATH` variable cleaned
     * ([cleanPath]; any case on Windows, exact `PATH` elsewhere). On Windows
     * `NoDefaultCurrentDirectoryInExePath` is set as well.
     */
    fun applyEnvironment(
        target: MutableMap<String, String>,
        extra: Map<String, String>,
        os: OsFamily,
        instanceDir: Path,
    ) {
        target.putAll(extra)
        val pathKeys = target.keys.filter { if (os == OsFamily.WINDOWS) it.equals("PATH", true) else it == "PATH" }
        pathKeys.forEach { key -> target[key] = cleanPath(target.getValue(key), os, instanceDir) }
        if (os == OsFamily.WINDOWS) target["NoDefaultCurrentDirectoryInExePath"] = "1"
    }

    /**
     * Launch-wrapper command prefix as an argv prefix. The wrapper is tokenized with
     * [LaunchService.tokenize]; the program token must resolve through [resolveExecutable] or a
     * wrapper-not-found user-facing exception is thrown. The other tokens stay verbatim. A blank
     * wrapper yields an empty argv.
     */
    fun wrapperArgv(
        wrapper: String,
        os: OsFamily,
        path: String,
        instanceDir: Path,
        pathExt: String? = null,
    ): List<String> {
        val tokens = LaunchService.tokenize(wrapper)
        if (tokens.isEmpty()) return emptyList()
        val program = resolveExecutable(tokens.first(), os, path, instanceDir, pathExt)
            ?: throw UserFacingException(UiText.of(LaunchCommandStrings.wrapperNotFound, tokens.first()))
        return listOf(program.toString()) + tokens.drop(1)
    }

    /**
     * Absolute program path, or null when it does not resolve to an existing file. An absolute
     * [name] is used as is; a bare name (no separators, drive colon or leading dot) is searched in
     * the cleaned [path] entries. On Windows a name without an extension is tried with each
     * [pathExt] extension (default `.COM;.EXE;.BAT;.CMD`); elsewhere the file must be executable.
     * Any other relative name yields null.
     */
    fun resolveExecutable(
        name: String,
        os: OsFamily,
        path: String,
        instanceDir: Path,
        pathExt: String? = null,
    ): Path? {
        val direct = runCatching { Path.of(name) }.getOrNull() ?: return null
        if (direct.isAbsolute) return direct.takeIf(Files::isRegularFile)
        if ('/' in name || '\\' in name || ':' in name || name.startsWith(".")) return null

        val separator = if (os == OsFamily.WINDOWS) ";" else ":"
        val executableExtensions = if (os == OsFamily.WINDOWS && '.' !in name) {
            (pathExt ?: ".COM;.EXE;.BAT;.CMD")
                .split(';')
                .filter(String::isNotBlank)
                .map { it.lowercase(Locale.ROOT) }
        } else {
            listOf("")
        }
        val entries = cleanPath(path, os, instanceDir).split(separator).filter(String::isNotBlank)
        for (entry in entries) {
            val directory = Path.of(entry.trim().trim('"'))
            for (extension in executableExtensions) {
                val file = directory.resolve(name + extension)
                if (Files.isRegularFile(file) && (os == OsFamily.WINDOWS || Files.isExecutable(file))) {
                    return file.toAbsolutePath()
                }
            }
        }
        return null
    }

    /**
     * The launcher's current `PATH`, found the same way [applyEnvironment] finds it — exact
     * `PATH` on Unix, any case on Windows. Empty when it is not set.
     */
    fun currentPath(os: OsFamily): String {
        val pathEntry = System.getenv().entries.firstOrNull {
            if (os == OsFamily.WINDOWS) it.key.equals("PATH", true) else it.key == "PATH"
        }
        return pathEntry?.value ?: ""
    }

    private val dollarRef = Regex("\\$\\{(INST_[A-Z_]+)}|\\$(INST_[A-Z_]+)")
    private val percentRef = Regex("%(INST_[A-Z_]+)%")
    private val envKey = Regex("[A-Za-z_][A-Za-z0-9_]*")

    /** Parsed env-file body: valid `KEY=value` pairs plus 1-based numbers of malformed lines. */
    data class EnvParse(val values: Map<String, String>, val invalid: List<Int>)

    /**
     * Parse the `KEY=value` env-file body. Blank and `#`-prefixed lines are skipped; values are
     * taken verbatim from the first `=` (no quoting, no comments). A key must match
     * `[A-Za-z_][A-Za-z0-9_]*` — anything else (a missing `=`, punctuation, a token starting with
     * a digit) is reported by line number instead of entering the environment.
     */
    fun parseEnv(text: String): EnvParse {
        val values = linkedMapOf<String, String>()
        val invalid = mutableListOf<Int>()
        text.lines().forEachIndexed { index, rawLine ->
            val line = rawLine.trimStart()
            if (line.isNotBlank() && !line.startsWith("#")) {
                val separator = line.indexOf('=')
                val key = if (separator > 0) line.substring(0, separator).trim() else ""
                if (!envKey.matches(key)) {
                    invalid += index + 1
                } else {
                    values[key] = line.substring(separator + 1).trimEnd('\r')
                }
            }
        }
        return EnvParse(values, invalid)
    }

    /** Format a variables map back into the `KEY=value` env-file body. */
    fun formatEnv(values: Map<String, String>): String =
        values.entries.joinToString("\n") { (key, value) -> "$key=$value" }

    /**
     * Result of one command.
     *
     * [output] carries stdout and stderr merged in arrival order (also streamed live through the
     * `onLine` callback of [run]; [tail] is its last lines for failure messages). [timedOut] means
     * the timeout branch destroyed the command.
     */
    data class Result(
        val exitCode: Int?,
        val timedOut: Boolean,
        val output: List<String>,
    ) {
        val succeeded: Boolean get() = !timedOut && exitCode == 0

        fun tail(): String = output.takeLast(ERROR_TAIL_LINES).joinToString("\n")
    }

    /**
     * Run [command] through the platform shell in [workDir] with [environment] (applied by
     * [applyEnvironment]), waiting at most [timeoutSeconds]. stderr is merged into stdout, which
     * is read on a daemon thread and passed line by line to [onLine]. The timeout destroys the
     * whole process tree. An `InterruptedException` is rethrown after destroying the tree.
     */
    fun run(
        os: OsFamily,
        command: String,
        workDir: Path,
        environment: Map<String, String>,
        timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS,
        onLine: (String) -> Unit = {},
    ): Result {
        val argv = shellArgv(os, command)
        if (!Files.isRegularFile(Path.of(argv.first()))) throw IOException("Shell not found: ${argv.first()}")
        val builder = ProcessBuilder(argv).directory(workDir.toFile()).redirectErrorStream(true)
        applyEnvironment(builder.environment(), environment, os, workDir)
        val process = builder.start()
        process.outputStream.close()
        val output = Collections.synchronizedList(mutableListOf<String>())
        val reader = Thread({
            runCatching {
                process.inputStream.bufferedReader().useLines { sequence ->
                    sequence.forEach { line ->
                        output += line
                        if (output.size > 2_000) output.removeAt(0)
                        onLine(line)
                    }
                }
            }
        }, "launch-command-output").apply {
            isDaemon = true
            start()
        }
        return try {
            val finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            if (!finished) {
                destroyTree(process)
                reader.join(1_000)
                Result(null, true, output.toList())
            } else {
                reader.join(2_000)
                Result(process.exitValue(), false, output.toList())
            }
        } catch (interrupted: InterruptedException) {
            destroyTree(process)
            throw interrupted
        }
    }

    private fun destroyTree(process: Process) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
    }
}
