package com.allavel.launcher.features.library

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstancesFile
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Backs the `--list-instances` CLI flag: prints the registered instances as one
 * tab-separated line per instance on stdout (script-friendly), or as a single
 * JSON array with the `--json` modifier. Both forms emit the SAME
 * [Row] projection so a script can read either with the same field names -- the JSON
 * array is the TSV columns made structured.
 *
 * Exactly two well-formed invocations are honoured; any other argument list makes
 * [formatOf] return null and [runIfRequested] do nothing.
 */
object InstanceListing {

    /** Shown on stderr when the command-line beta feature is turned off. */
    private val betaOff = Tr(
        "Command-line options are a beta feature: turn on \"Command-line options\" in Settings › Beta features.",
        "Las opciones de línea de comandos son una función beta: activa \"Opciones de línea de comandos\" en Ajustes › Funciones beta."
    )

    const val FLAG: String = "--list-instances"

    /** Modifier accepted ONLY directly after [FLAG]; selects the JSON-array form. */
    const val JSON_FLAG: String = "--json"

    /** Output form selected by [formatOf]. */
    enum class Format { TSV, JSON }

    /**
     * Exact-form matcher. The TSV form is the bare flag (exactly one argument); the
     * JSON form is the flag followed by [JSON_FLAG] (exactly two arguments, in order).
     * `--json` alone, a typo, `--json` BEFORE the flag, or a third token → `null`.
     */
    fun formatOf(args: List<String>): Format? = when (args) {
        listOf(FLAG) -> Format.TSV
        listOf(FLAG, JSON_FLAG) -> Format.JSON
        else -> null
    }

    /** One instance, as exposed to scripts (JSON field names == TSV column order). */
    @Serializable
    data class Row(
        val id: String,
        val name: String,
        val minecraftVersion: String,
        val loader: String,
    )

    /**
     * Instances to emit, in the order given, projected to the
     * scriptable [Row] shape (loader emitted lowercase). Pure (no I/O) so the formatting
     * contract is unit-testable.
     */
    fun rows(instances: List<Instance>): List<Row> = instances.map { i ->
        Row(i.id, i.name, i.minecraftVersion, i.loader.name.lowercase())
    }

    /**
     * Serialize [rows] to [format]. TSV: one line per row, cells joined by a single tab,
     * each line ending in a newline; an empty registry is the empty string.
     *
     * The TSV form replaces literal tab/CR/LF inside a cell with a space so a value
     * carrying a tab can never shift the columns.
     *
     * The JSON form emits a single array via the shared [launcherJson] /
     * [Row] serializer, with a trailing newline.
     */
    fun render(rows: List<Row>, format: Format): String = when (format) {
        Format.TSV -> buildString {
            for (r in rows) {
                // Each cell is cleaned separately, so a name "My\tPack" is written as "My Pack"
                // and the row still has exactly four columns.
                append(
                    listOf(r.id, r.name, r.minecraftVersion, r.loader)
                        .joinToString("\t") { it.replace(Regex("[\\t\\r\\n]"), " ") },
                )
                // The last row is newline-terminated too, so the line count equals the row count.
                append('\n')
            }
        }
        // An empty registry gives "[]\n" here, unlike the empty string the TSV form produces.
        Format.JSON -> launcherJson.encodeToString(
            ListSerializer(Row.serializer()), rows,
        ) + "\n"
    }

    /** Strict decode -> null when the file does not parse (corrupt/unreadable). */
    private fun <T> readOrNull(file: Path, parse: (String) -> T): T? =
        runCatching { parse(Files.readString(file)) }.getOrNull()

    /**
     * Returns `null` when [args] do not request the listing, `2` when the command-line
     * beta feature is off, `1` when `instances.json` exists but cannot be read, and `0`
     * after printing the instance list.
     *
     * A MISSING registry is NOT an error: it is treated as an empty registry, so nothing
     * is printed and `0` is returned.
     */
    fun runIfRequested(args: List<String>, root: Path, out: PrintStream, err: PrintStream): Int? {
        // Unrelated arguments return before any file is read.
        val format = formatOf(args) ?: return null
        val paths = LauncherPaths(root)
        // `--list-instances` is beta-gated. Missing or unreadable settings fall back to
        // the defaults, which leave the gate off.
        val settings = readOrNull(paths.settingsFile) {
            launcherJson.decodeFromString<LauncherSettings>(it)
        } ?: LauncherSettings()
        // The gate is checked before the registry is touched, so with the feature off the result
        // is 2 even when instances.json is missing or corrupt.
        if (!settings.isEnabled(BetaFeature.COMMAND_LINE)) {
            // If settings could not be read, the message uses the default settings' language.
            val lang = settings.language.resolve()
            err.println(betaOff.resolve(lang))
            return 2
        }
        val file = paths.instancesFile
        // The existence check must come first: readOrNull also yields null for a missing file, so
        // without it a missing registry would exit 1 instead of listing nothing.
        val instances = if (!Files.exists(file)) emptyList() else {
            readOrNull(file) {
                launcherJson.decodeFromString<InstancesFile>(it).instances
            } ?: run {
                err.println("Could not read $file")
                // Because run is inline, this return leaves runIfRequested itself, with 1 and
                // nothing written to out.
                return 1
            }
        }
        out.print(render(rows(instances), format))
        // Flushed so the full listing is written before the exit code is handed back.
        out.flush()
        return 0
    }
}
