package com.allavel.launcher.features.aiassist.serverlog

import com.allavel.launcher.features.aiassist.AiRedaction
import com.allavel.launcher.i18n.UiText

/**
 * Matches a piece of server-log text against fixed patterns of common server
 * failures and returns the problems worth telling the player about.
 *
 * Everything here is a *structural* match on what the log itself prints; no server
 * name, path or component name is ever special-cased.
 */
object ServerLogAnalyzer {

    /**
     * Only the tail is read.
     *
     * The newest lines sit at the end of the file, and bounding the input bounds
     * the work for a very large log.
     */
    const val MAX_TEXT = 400_000

    private const val MAX_EVIDENCE = 200

    // Another process already holds the server port
    private val portInUse = Regex(
        """FAILED TO BIND TO PORT|Address already in use""",
        RegexOption.IGNORE_CASE
    )

    // server.properties not yet containing eula=true
    private val eula = Regex("""You need to agree to the EULA""")

    // Running a newer Java than the server was built for
    private val classVersion = Regex("""UnsupportedClassVersionError|class file version (\d{2})""")

    // Heap exhausted at start-up or mid-run
    private val outOfMemory = Regex("""java\.lang\.OutOfMemoryError""")

    // "Can't keep up! Is the server overloaded? Running 2431ms or 48 ticks behind"
    private val cantKeepUp = Regex(
        """Can't keep up! Is the server overloaded\? Running (\d{1,9})ms or (\d{1,9}) ticks behind""")

    // plugins list their own requirements; whatever they require and isn't installed
    // is what they will not start without
    private val missingDeps = Regex("""Unknown/missing dependency plugins: \[([^\]\n]{1,300})]""")

    // "Could not load 'plugins/Foo.jar' in folder 'plugins'" / "…plugins\Foo.jar' in folder…"
    // or "Error occurred while enabling Foo"
    private val pluginLoad =
        Regex("""Could not load '(?:plugins[\\/])?([^'\n]{1,120}?)(?:\.jar)?' in folder|Error occurred while enabling ([^\s(]{1,64})""")

    // A plugin failing once the server is up:
    // "Could not pass event X to Foo v1", "Task #N for Foo generated an exception"
    private val pluginEvent = Regex(
        """Could not pass event \w{1,64} to (\S{1,64})""" +
            """|Task #\d{1,9} for (\S{1,64}) v?\S* generated an exception""" +
            """|Error occurred while disabling ([^\s(]{1,64})"""
    )

    // A plugin built against a newer API than this server runs
    private val pluginApi = Regex("""Unsupported API version (\S{1,20})""")

    /**
     * Each kind of problem is reported at most once, in the fixed order of the checks below rather
     * than the order it appears in the log.
     */
    fun analyze(raw: String): List<ServerFinding> {
        // Keeping the last MAX_TEXT characters keeps the newest output. The cut can land mid-line,
        // so the first line may be partial.
        val text = if (raw.length > MAX_TEXT) raw.takeLast(MAX_TEXT) else raw
        // Empty or whitespace-only input yields no findings.
        if (text.isBlank()) return emptyList()
        // Split once here, so every finding's evidence search reuses the same lines.
        val lines = text.lineSequence().toList()
        val out = ArrayList<ServerFinding>()

        if (eula.containsMatchIn(text)) out += add(lines, "eula",
            UiText.of(ServerLogStrings.eulaTitle), UiText.of(ServerLogStrings.eulaDetail),
            UiText.of(ServerLogStrings.eulaFix), eula)

        if (portInUse.containsMatchIn(text)) out += add(lines, "port_in_use",
            UiText.of(ServerLogStrings.portTitle), UiText.of(ServerLogStrings.portDetail),
            UiText.of(ServerLogStrings.portFix), portInUse)

        classVersion.find(text)?.let { m ->
            val java = m.groupValues[1].toIntOrNull()?.let { it - 44 }
            out += add(lines, "java_version",
                UiText.of(ServerLogStrings.javaTitle),
                UiText.of(ServerLogStrings.javaDetail, java?.toString() ?: "?"),
                UiText.of(ServerLogStrings.javaFix), classVersion)
        }

        if (outOfMemory.containsMatchIn(text)) out += add(lines, "out_of_memory",
            UiText.of(ServerLogStrings.memoryTitle), UiText.of(ServerLogStrings.memoryDetail),
            UiText.of(ServerLogStrings.memoryFix), outOfMemory)

        val lag = cantKeepUp.findAll(text).toList()
        if (lag.isNotEmpty()) {
            // Only the millisecond figure is compared, so "2431ms or 48 ticks" counts as 2431.
            // Nine digits at most always fit a Long; an unparsable value counts as 0.
            val worst = lag.maxOf { it.groupValues[1].toLongOrNull() ?: 0L }
            out += add(lines, "server_overloaded",
                UiText.of(ServerLogStrings.lagTitle, lag.size), UiText.of(ServerLogStrings.lagDetail, worst),
                UiText.of(ServerLogStrings.lagFix), cantKeepUp)
        }

        // The bracketed list holds several names, e.g. "[Vault, LuckPerms]", so it is split on
        // commas into separate names.
        names(text, missingDeps, split = true).takeIf { it.isNotEmpty() }?.let { names ->
            out += add(lines, "plugin_missing_dependency",
                UiText.of(ServerLogStrings.depsTitle, names), UiText.of(ServerLogStrings.depsDetail),
                UiText.of(ServerLogStrings.depsFix), missingDeps)
        }

        // Either alternative fills a different group, and names() takes whichever is non-empty.
        // Any "plugins/" or "plugins\" prefix and any ".jar" suffix are left out of the name.
        names(text, pluginLoad).takeIf { it.isNotEmpty() }?.let { names ->
            out += add(lines, "plugin_load_failed",
                UiText.of(ServerLogStrings.loadTitle, names), UiText.of(ServerLogStrings.loadDetail),
                UiText.of(ServerLogStrings.loadFix), pluginLoad)
        }

        names(text, pluginEvent).takeIf { it.isNotEmpty() }?.let { names ->
            out += add(lines, "plugin_errors",
                UiText.of(ServerLogStrings.eventTitle, names), UiText.of(ServerLogStrings.eventDetail),
                UiText.of(ServerLogStrings.eventFix), pluginEvent)
        }

        // Only the first unsupported API version in the text is reported.
        pluginApi.find(text)?.let {
            out += add(lines, "plugin_newer_api",
                UiText.of(ServerLogStrings.apiTitle),
                UiText.of(ServerLogStrings.apiDetail, it.groupValues[1].take(20)),
                UiText.of(ServerLogStrings.apiFix), pluginApi)
        }

        return out
    }

    /**
     * Evidence is the first single line the pattern matches, or null if none does.
     */
    private fun add(
        lines: List<String>, id: String,
        title: UiText, detail: UiText, fix: UiText, re: Regex,
    ) = ServerFinding(id, title, detail, fix, line(lines, re))

    // First matching line, trimmed, shortened and redacted as evidence
    private fun line(lines: List<String>, re: Regex): String? =
        lines.firstOrNull { re.containsMatchIn(it) }
            ?.trim()?.take(200)?.let(AiRedaction::redact)

    // Up to 8 distinct names from the first non-empty group of each match
    private fun names(text: String, re: Regex, split: Boolean = false): String =
        re.findAll(text)
            .flatMap { m ->
                val raw = m.groupValues.drop(1).firstOrNull { it.isNotEmpty() }.orEmpty()
                if (split) raw.split(Regex(",\\s*")).asSequence() else sequenceOf(raw)
            }
            .map { it.trim().take(64) }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(8)
            .joinToString(", ")
}
