package com.allavel.launcher.core.update

import java.nio.file.Path
import java.util.Base64

object UpdateInstallers {
    /**
     * PowerShell also treats these typographic marks as single quotes, so each one is doubled to
     * stay literal.
     */
    private val PS_QUOTES = setOf('\'', '‘', '’', '‚', '‛')

    /** Quotes [text] as a single-quoted PowerShell literal, doubling every quote-like character. */
    fun psLiteral(text: String): String {
        // A CR or LF would end the line inside the generated script, so such paths are rejected
        // with IllegalArgumentException.
        require(text.none { c -> c == '\u0000' || c == '\r' || c == '\n' }) {
            "control characters in a path"
        }
        buildString {
            for (c in text) {
                append(c)
                if (c in PS_QUOTES) append(c)
            }
        }.let { return "'$it'" }
    }

    /** The exact msiexec tail: quoted paths, INSTALLDIR only when one is given, verbose log. */
    fun msiexecArguments(msi: Path, installDir: Path?, msiLog: Path): String = buildString {
        // For example: /i "C:\a.msi" /passive /norestart /l*v "C:\m.log"
        append("/i ").append(quotePath(msi)).append(" /passive /norestart")
        // Without INSTALLDIR, the package's own default folder applies.
        if (installDir != null) append(" INSTALLDIR=").append(quotePath(installDir))
        append(" /l*v ").append(quotePath(msiLog))
    }

    /**
     * The detached helper script: waits for the launcher to exit, runs msiexec, writes its exit
     * code to the result file and, when a relaunch executable is set, starts it again.
     */
    fun windowsHelperScript(h: WindowsHelper): String {
        val msiArgs = msiexecArguments(h.msi, h.installDir, h.msiLog)
        // The whole msiexec tail goes in as one literal, so the quoted paths reach msiexec
        // unchanged.
        val msiArgsLiteral = psLiteral(msiArgs)
        val resultLiteral = psLiteral(h.resultFile.toAbsolutePath().toString())
        val relaunchBlock = h.relaunchExe?.let { exe ->
            val exeLiteral = psLiteral(exe.toAbsolutePath().toString())
            "if (Test-Path -LiteralPath $exeLiteral) { Start-Process -FilePath $exeLiteral }"
        }.orEmpty()
        // Wait-Process errors are swallowed, so the script continues if the launcher has already
        // exited or is still running after 300 seconds. A -2 result means msiexec could not be
        // started.
        return """
            |${'$'}ErrorActionPreference = 'Continue'
            |try { Wait-Process -Id ${h.launcherPid} -Timeout 300 -ErrorAction Stop } catch { }
            |Start-Sleep -Milliseconds 500
            |${'$'}code = -1
            |try {
            |  ${'$'}p = Start-Process -FilePath (Join-Path ${'$'}env:SystemRoot 'System32\msiexec.exe') -ArgumentList $msiArgsLiteral -Wait -PassThru
            |  ${'$'}code = ${'$'}p.ExitCode
            |} catch { ${'$'}code = -2 }
            |Set-Content -LiteralPath $resultLiteral -Value ${'$'}code -Encoding ASCII
            |$relaunchBlock
            |""".trimMargin()
    }

    /** The full spawn line: a hidden, no-profile `-EncodedCommand` powershell. */
    fun windowsHelperCommand(
        h: WindowsHelper,
        systemRoot: String = System.getenv("SystemRoot") ?: "C:\\Windows",
    ): List<String> = listOf(
        "$systemRoot\\System32\\WindowsPowerShell\\v1.0\\powershell.exe",
        "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-WindowStyle",
        "Hidden", "-EncodedCommand",
        Base64.getEncoder().encodeToString(windowsHelperScript(h).toByteArray(Charsets.UTF_16LE)),
    )

    /** Mounts the dmg in Finder. */
    fun macOpenCommand(dmg: Path): List<String> = listOf("/usr/bin/open", dmg.toAbsolutePath().toString())
    fun macRevealCommand(file: Path): List<String> = listOf("/usr/bin/open", "-R", file.toAbsolutePath().toString())
    fun linuxOpenCommand(deb: Path): List<String> = listOf("xdg-open", deb.toAbsolutePath().toString())

    /** Waits until the launcher process is gone, then execs the AppImage passed as `$0`. */
    fun appImageRelaunchCommand(launcherPid: Long, appImage: Path): List<String> = listOf(
        "/bin/sh", "-c",
        "while kill -0 $launcherPid 2>/dev/null; do sleep 0.2; done; exec \"\$0\"",
        appImage.toAbsolutePath().toString(),
    )
    /**
     * Each ' becomes '\'' (close the quote, add an escaped quote, reopen), so the path stays one
     * shell word.
     */
    fun linuxAptHint(deb: Path): String =
        "sudo apt install '${deb.toAbsolutePath().toString().replace("'", "'\\''")}'"

    data class WindowsHelper(
        val launcherPid: Long,
        val msi: Path,
        val installDir: Path?,
        val relaunchExe: Path?,
        val msiLog: Path,
        val resultFile: Path,
    )

    private fun quotePath(p: Path): String {
        val s = p.toAbsolutePath().toString()
        // Trailing backslashes are dropped so none sits right before the closing quote.
        val trimmed = s.trimEnd('\\')
        /**
         * A double quote would close the msiexec argument early.
         */
        require('"' !in trimmed) { "a Windows path cannot contain a double quote: $trimmed" }
        return "\"$trimmed\""
    }
}
