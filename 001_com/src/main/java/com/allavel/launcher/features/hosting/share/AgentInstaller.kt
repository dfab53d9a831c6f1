package com.allavel.launcher.features.hosting.share

import com.allavel.launcher.core.net.Checksum
import com.allavel.launcher.core.net.ChecksumMismatchException
import com.allavel.launcher.core.net.DownloadException
import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.core.net.Downloader
import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * High-level control of the `allavel-relay-agent`: downloads the agent binary,
 * verifies it against the relay's `SHA256SUMS`, runs it elevated to install/remove
 * the system service, and queries `service status --json`.
 */
class AgentInstaller(
  private val http: HttpClient,
  relayBase: String,
  private val dir: Path,
  private val runner: CommandRunner = systemCommandRunner,
  private val os: String = System.getProperty("os.name").lowercase(),
  private val arch: String = System.getProperty("os.arch").lowercase(),
  private val downloader: Downloader = Downloader(http, maxAttempts = 1),
) {
  private val log = LoggerFactory.getLogger(AgentInstaller::class.java)
  /**
   * The trailing slash is dropped so the "$base/download/..." URLs do not get a double slash.
   */
  private val base = relayBase.trim().trimEnd('/')

  private val windows get() = os.contains("win")
  private val mac get() = os.contains("mac")
  /**
   * This tests the file system's capabilities rather than the OS name.
   */
  private val posix get() = FileSystems.getDefault().supportedFileAttributeViews().contains("posix")

  /** The asset published for this computer; the names match the relay's SHA256SUMS. */
  val fileName: String
    get() {
      // Any OS that is neither Windows nor macOS gets the Linux asset.
      val osPart = if (windows) "windows" else if (mac) "darwin" else "linux"
      // Any architecture other than aarch64/arm64 gets the amd64 asset.
      val archPart = if (arch == "aarch64" || arch == "arm64") "arm64" else "amd64"
      return "allavel-relay-agent-$osPart-$archPart" + if (windows) ".exe" else ""
    }

  val binary: Path
    get() = dir.resolve(if (windows) "allavel-relay-agent.exe" else "allavel-relay-agent")

  /** Windows, macOS and Linux are supported. */
  val supported: Boolean
    get() = windows || mac || os.contains("linux")

  /**
   * Makes sure the agent exists and matches its published SHA-256, downloading
   * it otherwise. A download that does not match is reported and not used.
   */
  suspend fun ensureBinary(): Path = withContext(Dispatchers.IO) {
    // Plain HTTP is accepted only for a relay on this machine.
    if (!(base.startsWith("https://") ||
      base.startsWith("http://127.0.0.1") || base.startsWith("http://localhost"))) {
      throw IOException("The agent is only downloaded over HTTPS")
    }
    val sumsResponse = http.get("$base/download/agent/SHA256SUMS")
    if (!sumsResponse.status.isSuccess()) throw IOException("SHA256SUMS: HTTP ${sumsResponse.status.value}")
    val sums = parseSums(sumsResponse.bodyAsText())
    val expected = sums[fileName] ?: throw IOException("$fileName is not published for this computer")
    val spec = DownloadRequest(
      url = "$base/download/agent/$fileName",
      target = binary,
      checksum = Checksum.sha256(expected),
    )
    // When the Downloader reports the current file satisfies the spec, no download is made.
    if (downloader.isSatisfied(spec)) return@withContext binary
    // The Downloader checks the checksum; a mismatch surfaces as a DownloadException
    // caused by ChecksumMismatchException.
    try {
      downloader.download(spec)
    } catch (e: DownloadException) {
      if (e.cause is ChecksumMismatchException) {
        throw IOException("The downloaded agent does not match SHA256SUMS (expected $expected); it was not used")
      }
      throw IOException("$fileName: ${e.cause?.message ?: e.message}", e)
    }
    // The executable bit is set only after the download is verified. It is skipped where POSIX
    // attributes are unavailable.
    if (posix) Files.setPosixFilePermissions(binary, PosixFilePermissions.fromString("rwxr-xr-x"))
    log.info("Allavel Relay agent {} downloaded and verified ({})", fileName, expected)
    binary
  }

  /** The agent's own report of the service state. */
  fun status(): ServiceInfo {
    if (!Files.isRegularFile(binary)) return ServiceInfo()
    val (code, out) = runner.run(listOf(binary.toString(), "service", "status", "--json"))
    if (code != 0) return ServiceInfo(state = "unknown")
    return runCatching {
      // If no line starts with "{", first throws, and runCatching turns that into "unknown", like
      // bad JSON.
      launcherJson.decodeFromString(ServiceInfo.serializer(), out.lineSequence().first { it.trim().startsWith("{") })
    }.getOrElse { ServiceInfo(state = "unknown") }
  }

  /** Passes the handoff to an elevated `service setup --import`; the file is user-only and deleted afterwards. */
  fun install(handoff: ServiceHandoff) {
    val file = dir.resolve("handoff-${System.nanoTime()}.json")
    writePrivate(file, launcherJson.encodeToString(ServiceHandoff.serializer(), handoff))
    // The handoff file is deleted even when elevation fails or is cancelled.
    try { elevated(listOf("service", "setup", "--import", file.toString())) } finally { Files.deleteIfExists(file) }
  }

  fun remove() = elevated(listOf("service", "remove"))

  /**
   * Runs the agent elevated. The verdict is read from a result file the agent
   * writes, which is deleted again; exit code and output only serve as a fallback.
   */
  private fun elevated(args: List<String>) {
    val result = dir.resolve("service-result-${System.nanoTime()}.json")
    try {
      val command = elevationCommand(os, binary.toString(), args + listOf("--result", result.toString()))
      val (code, out) = runner.run(command)
      val verdict = runCatching {
        launcherJson.decodeFromString(ServiceResult.serializer(), Files.readString(result))
      }.getOrNull()
      // A verdict from the result file takes precedence over exit code and output. The cancel
      // check runs only when no verdict was written. Exit 0 without a verdict counts as success.
      if (verdict?.ok == true) return
      if (verdict != null) throw IOException(verdict.error ?: "the background service could not be changed")
      if (cancelled(os, code, out)) throw ElevationCancelledException()
      if (code != 0) throw IOException("the background service could not be changed (exit $code): ${out.trim().take(300)}")
    } finally {
      Files.deleteIfExists(result)
    }
  }

  private fun writePrivate(file: Path, text: String) {
    Files.createDirectories(file.parent)
    if (!posix) Files.writeString(file, text)
    else {
      // Permissions are set at creation, so the file is never readable by others. createFile fails
      // if the file already exists.
      Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
      Files.writeString(file, text)
    }
  }

  companion object {
    /** Maps file names to their SHA-256 from the text of a SHA256SUMS file. */
    fun parseSums(text: String): Map<String, String> =
      text.lineSequence().mapNotNull { line ->
        Regex("""^([0-9a-f]{64}) [ *](.+)$""").matchEntire(line.trim())?.let { it.groupValues[2] to it.groupValues[1] }
      }.toMap()

    /**
     * Builds the command that runs [exe] with [args] through the operating
     * system's own elevation prompt: PowerShell RunAs on Windows, osascript on
     * macOS and pkexec elsewhere.
     */
    fun elevationCommand(os: String, exe: String, args: List<String>): List<String> = when {
      os.contains("win") -> listOf(
        "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command",
        "\$ErrorActionPreference='Stop'; \$p = Start-Process -FilePath ${winQuote(exe)} -ArgumentList @(" +
          args.joinToString(",") { winQuote(if (it.any { c -> c == ' ' || c == '\t' || c == '"' }) "\"${it.replace("\"", "\\\"")}\"" else it) } +
          ") -Verb RunAs -Wait -PassThru -WindowStyle Hidden; exit \$p.ExitCode",
      )
      os.contains("mac") -> {
        // Each argument is single-quoted because do shell script hands the whole string to a
        // shell.
        val cmd = (listOf(exe) + args).joinToString(" ") { shQuote(it) }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again inside the AppleScript string.
        listOf("osascript", "-e",
          "do shell script \"${cmd.replace("\\", "\\\\").replace("\"", "\\\"")}\" with administrator privileges")
      }
      else -> listOf("pkexec", exe) + args
    }

    /** Whether the user dismissed the elevation prompt. */
    fun cancelled(os: String, code: Int, output: String): Boolean = when {
      os.contains("win") -> output.contains("canceled by the user", ignoreCase = true)
      // osascript reports -128 when the user cancels the password dialog.
      os.contains("mac") -> output.contains("-128")
      else -> code == 126 // pkexec: authorisation dismissed
    }

    /** PowerShell single-quoted literal: nothing inside it is interpreted. */
    private fun winQuote(s: String): String = "'" + s.replace("'", "''") + "'"

    /** POSIX single-quoted argument: only the quote itself needs care. */
    private fun shQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"
  }
}
