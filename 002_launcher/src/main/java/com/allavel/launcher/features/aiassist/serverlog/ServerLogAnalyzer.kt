package com.allavel.launcher.features.aiassist.serverlog

import com.allavel.launcher.features.aiassist.AiRedaction
import com.allavel.launcher.i18n.UiText

/**
 * Offline diagnostics for a server log. It recognises common server-side failures
 * a player can fix on their own and returns one finding per problem, each with a
 * short, redacted evidence line.
 */
object ServerLogAnalyzer {

    /** Input cap for [analyze]; longer logs keep only their tail. */
    const val MAX_TEXT = 400_000

    private const val MAX_EVIDENCE = 200

    private val portInUse: Regex = Regex("FAILED TO BIND TO PORT|Address already in use", RegexOption.IGNORE_CASE)
    private val eula: Regex = Regex("You need to agree to the EULA")
    private val classVersion: Regex = Regex("UnsupportedClassVersionError|class file version (\\d{2})")
    private val outOfMemory: Regex = Regex("java\\.lang\\.OutOfMemoryError")
    private val cantKeepUp: Regex = Regex("Can't keep up! Is the server overloaded\\? Running (\\d{1,9})ms or (\\d{1,9}) ticks behind")
    private val missingDeps: Regex = Regex("Unknown/missing dependency plugins: \\[([^\\]\\n]{1,300})]")
    private val pluginLoad: Regex =
        Regex("Could not load '(?:plugins[\\\\/])?([^'\\n]{1,120}?)(?:\\.jar)?' in folder|Error occurred while enabling ([^\\s(]{1,64})")
    private val pluginEvent: Regex =
        Regex("Could not pass event \\w{1,64} to (\\S{1,64})|Task #\\d{1,9} for (\\S{1,64}) v?\\S* generated an exception|Error occurred while disabling ([^\\s(]{1,64})")
    private val pluginApi: Regex = Regex("Unsupported API version (\\S{1,20})")

    /** First log line matching [re], trimmed and redacted — the finding's evidence. */
    private fun line(lines: List<String>, re: Regex): String? =
        lines.firstOrNull { re.containsMatchIn(it) }?.trim()?.take(200)?.let(AiRedaction::redact)

    /** Up to 8 distinct matches from the FIRST capture group that matched, csv-split if asked. */
    private fun names(text: String, re: Regex, split: Boolean = false): String =
        re.findAll(text)
            .flatMap { m ->
                val raw = m.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: ""
                // The filter below drops empty pieces left by stray commas.
                if (split) raw.split(Regex(",\\s*")).asSequence() else sequenceOf(raw)
            }
            .map { it.trim().take(64) }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(8)
            .joinToString(", ")

    fun analyze(raw: String): List<ServerFinding> {
        // Keeps the newest part. A 500,000-character log drops its first 100,000 characters, which
        // may cut the first kept line short.
        val text = if (raw.length > MAX_TEXT) raw.takeLast(MAX_TEXT) else raw
        // Blank or empty input yields no findings.
        if (text.isBlank()) return emptyList()
        // Detectors match against the whole text; the lines only supply evidence.
        val lines = text.lineSequence().toList()
        val out = ArrayList<ServerFinding>()

        fun add(id: String, title: UiText, detail: UiText, fix: UiText, re: Regex) {
            out.add(ServerFinding(id, title, detail, fix, line(lines, re)))
        }

        // Each detector adds at most one finding, and this check order is the order of the result
        // list.
        if (eula.containsMatchIn(text)) {
            add("eula", UiText.of(ServerLogStrings.eulaTitle), UiText.of(ServerLogStrings.eulaDetail), UiText.of(ServerLogStrings.eulaFix), eula)
        }
        if (portInUse.containsMatchIn(text)) {
            add("port_in_use", UiText.of(ServerLogStrings.portTitle), UiText.of(ServerLogStrings.portDetail), UiText.of(ServerLogStrings.portFix), portInUse)
        }
        // The UnsupportedClassVersionError branch has no capture, so group 1 is empty and the
        // detail shows "?". Class file version 65 gives Java 21.
        classVersion.find(text)?.let { m ->
            // Class file version N corresponds to Java N - 44.
            val needed = m.groupValues[1].toIntOrNull()?.minus(44)
            out.add(ServerFinding(
                "java_version",
                UiText.of(ServerLogStrings.javaTitle),
                UiText.of(ServerLogStrings.javaDetail, needed?.toString() ?: "?"),
                UiText.of(ServerLogStrings.javaFix),
                line(lines, classVersion),
            ))
        }
        if (outOfMemory.containsMatchIn(text)) {
            add("out_of_memory", UiText.of(ServerLogStrings.memoryTitle), UiText.of(ServerLogStrings.memoryDetail), UiText.of(ServerLogStrings.memoryFix), outOfMemory)
        }
        val lag = cantKeepUp.findAll(text).toList()
        if (lag.isNotEmpty()) {
            // Group 1 is the milliseconds. For warnings of 5000ms and 2000ms, worst is 5000 and
            // the title count is 2.
            val worst = lag.maxOf { m -> m.groupValues[1].toLongOrNull() ?: 0L }
            out.add(ServerFinding(
                "server_overloaded",
                UiText.of(ServerLogStrings.lagTitle, lag.size),
                UiText.of(ServerLogStrings.lagDetail, worst),
                UiText.of(ServerLogStrings.lagFix),
                line(lines, cantKeepUp),
            ))
        }
        // Split at commas, so "[Vault, ProtocolLib]" gives "Vault, ProtocolLib". There is no
        // finding when no name survives.
        names(text, missingDeps, split = true).takeIf { it.isNotEmpty() }?.let { deps ->
            out.add(ServerFinding(
                "plugin_missing_dependency",
                UiText.of(ServerLogStrings.depsTitle, deps),
                UiText.of(ServerLogStrings.depsDetail),
                UiText.of(ServerLogStrings.depsFix),
                line(lines, missingDeps),
            ))
        }
        // The lazy name drops a "plugins/" prefix and a ".jar" suffix, so 'plugins/Foo.jar' gives
        // Foo.
        names(text, pluginLoad).takeIf { it.isNotEmpty() }?.let { plugins ->
            out.add(ServerFinding(
                "plugin_load_failed",
                UiText.of(ServerLogStrings.loadTitle, plugins),
                UiText.of(ServerLogStrings.loadDetail),
                UiText.of(ServerLogStrings.loadFix),
                line(lines, pluginLoad),
            ))
        }
        // Names from event, task and disable errors share one de-duplicated list of at most 8.
        names(text, pluginEvent).takeIf { it.isNotEmpty() }?.let { plugins ->
            out.add(ServerFinding(
                "plugin_errors",
                UiText.of(ServerLogStrings.eventTitle, plugins),
                UiText.of(ServerLogStrings.eventDetail),
                UiText.of(ServerLogStrings.eventFix),
                line(lines, pluginEvent),
            ))
        }
        // Only the first unsupported API match is reported, with its version cut to 20 characters.
        pluginApi.find(text)?.let { m ->
            out.add(ServerFinding(
                "plugin_newer_api",
                UiText.of(ServerLogStrings.apiTitle),
                UiText.of(ServerLogStrings.apiDetail, m.groupValues[1].take(20)),
                UiText.of(ServerLogStrings.apiFix),
                line(lines, pluginApi),
            ))
        }
        return out
    }
}
