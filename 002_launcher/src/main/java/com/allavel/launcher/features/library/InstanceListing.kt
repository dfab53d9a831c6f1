package com.allavel.launcher.features.library

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstancesFile
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * `--list-instances` — a headless, scriptable dump of the instance library, printed to the given
 * output stream.
 */
object InstanceListing {
  const val FLAG = "--list-instances"
  const val JSON_FLAG = "--json"

  enum class Format { TSV, JSON }

  /** One instance as the listing emits it. */
  @Serializable
  data class Row(val id: String, val name: String, val minecraftVersion: String, val loader: String)

  /** Which listing the arguments ask for, or null when they are not a listing request at all. */
  fun formatOf(args: List<String>): Format? = when (args) {
    /**
     * Only these exact argument lists count: the flag alone, or the flag followed by --json; any
     * extra or reordered argument returns null.
     */
    listOf(FLAG) -> Format.TSV
    listOf(FLAG, JSON_FLAG) -> Format.JSON
    else -> null
  }

  /**
   * The loader is emitted as its lowercased enum name.
   */
  fun rows(instances: List<Instance>): List<Row> = instances.map { it ->
    Row(it.id, it.name, it.minecraftVersion, it.loader.name.lowercase())
  }

  fun render(rows: List<Row>, format: Format): String = when (format) {
    Format.JSON -> launcherJson.encodeToString(ListSerializer(Row.serializer()), rows) + "\n"
    // Every row ends with a newline, so an empty library prints nothing.
    Format.TSV -> rows.joinToString("") { r ->
      // Tabs and newlines are the only bytes that would break the columns.
      listOf(r.id, r.name, r.minecraftVersion, r.loader)
        .joinToString("\t") { it.replace(Regex("[\\t\\r\\n]"), " ") } + "\n"
    }
  }

  /**
   * Runs the listing and returns an exit code, or null when [args] are not a listing request (the
   * caller should continue starting the launcher). Requires the command-line beta feature.
   */
  fun runIfRequested(args: List<String>, root: Path, out: PrintStream, err: PrintStream): Int? {
    val format = formatOf(args) ?: return null

    val paths = LauncherPaths(root)
    // A missing or unparsable settings file falls back to defaults rather than failing the
    // listing.
    val settings = readOrNull(paths.settingsFile) {
      launcherJson.decodeFromString(LauncherSettings.serializer(), it)
    } ?: LauncherSettings()
    if (!settings.isEnabled(BetaFeature.COMMAND_LINE)) {
      err.println(betaOff.resolve(settings.language.resolve()))
      // Exit codes: 2 when the beta feature is off, 1 when instances cannot be read, 0 on success.
      return 2
    }

    // No instances file means an empty library, while an existing but unreadable one exits with 1.
    val instances = if (!Files.exists(paths.instancesFile)) {
      emptyList()
    } else {
      readOrNull(paths.instancesFile) {
        launcherJson.decodeFromString(InstancesFile.serializer(), it).instances
      } ?: run {
        // Plain message, no stack trace.
        err.println("Could not read ${paths.instancesFile}")
        return 1
      }
    }

    out.print(render(rows(instances), format))
    // Flushed before returning so output is complete if the caller exits immediately.
    out.flush()
    return 0
  }

  // Resolved against the launcher language setting.
  private val betaOff = Tr(
    "Command-line options are a beta feature: turn on \"Command-line options\" in Settings › Beta features.",
    "Las opciones de línea de comandos son una función beta: activa \"Opciones de línea de comandos\" en Ajustes › Funciones beta.",
  )

  /** Reads the file and parses it, or null on any failure. */
  private fun <T> readOrNull(file: Path, parse: (String) -> T): T? =
    runCatching { parse(Files.readString(file)) }.getOrNull()
}
