package com.allavel.launcher.features.hosting.local

/**
 * Classifies server console lines and extracts status messages from lines whose
 * prefix is recognised and whose message cannot be player-authored chat.
 */
internal object ServerLogParser {
    private val ansi = Regex("")

    private val controls = Regex("")

    // recognised log-line prefixes; each alternative captures the level in its own group
    private val prefix = Regex(
        "^(?:" +
            """\[\d{2}:\d{2}:\d{2}] \[Server thread/(INFO|WARN|ERROR|FATAL)]""" +
            """(?: \[(?:minecraft/(?:DedicatedServer|MinecraftServer|PlayerList|ServerGamePacketListenerImpl)""" +
            """|net\.minecraft\.server\.[A-Za-z.]+/)])?: """ +
            """|\[\d{2}:\d{2}:\d{2} (INFO|WARN|ERROR|FATAL)]: """ +
            """|\[\d{2}[A-Za-z]{3}\d{4} \d{2}:\d{2}:\d{2}\.\d{3}] \[Server thread/(INFO|WARN|ERROR|FATAL)] """ +
            """\[(?:minecraft/[A-Za-z]+|net\.minecraft\.server\.[A-Za-z.]+/)]: """ +
            ")",
    )

    /** A warning or error severity in a line's header, from any thread or logger. */
    private val anyLevel = Regex(
        """^\[[^\]\n]{1,40}] \[[^\]\n]{1,60}/(WARN|ERROR|FATAL)]|^\[\d{2}:\d{2}:\d{2} (WARN|ERROR|FATAL)]""",
    )

    private val joined = Regex("""^([A-Za-z0-9_]{3,16}) joined the game$""")
    private val left = Regex("""^([A-Za-z0-9_]{3,16}) left the game$""")
    private val done = Regex("""^Done \(\d+(?:[.,]\d+)?s\)! For help, type "help"(?: or "\?")?$""")
    private const val SAVED = "Saved the game"

    /** Level and message of a line with a recognised prefix, or null if the message may come from a player. */
    fun trusted(line: String): Pair<String, String>? {
        val match = prefix.find(line) ?: return null
        val level = match.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: return null
        val rest = line.substring(match.range.last + 1)
        val faked = rest.startsWith("<") || rest.startsWith("[Not Secure]") ||
            rest.startsWith("* ") || rest.startsWith("[Server]")
        return if (faked) null else level to rest
    }

    private fun info(line: String): String? = trusted(line)?.takeIf { it.first == "INFO" }?.second

    fun joinedPlayer(line: String): String? = info(line)?.let { joined.matchEntire(it)?.groupValues?.get(1) }

    fun leftPlayer(line: String): String? = info(line)?.let { left.matchEntire(it)?.groupValues?.get(1) }

    fun isReady(line: String) = info(line)?.let(done::matches) == true

    fun isSaved(line: String) = info(line)?.let(::feedback) == SAVED

    /** Strips the "System chat: " prefix from a message. */
    fun feedback(message: String): String = message.removePrefix("System chat: ")

    /** Severity of a line; anything other than WARN, ERROR or FATAL is OUTPUT. */
    fun kind(line: String): ConsoleLine.Kind = when (anyLevel.find(line)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }) {
        "WARN" -> ConsoleLine.Kind.WARN
        "ERROR", "FATAL" -> ConsoleLine.Kind.ERROR
        else -> ConsoleLine.Kind.OUTPUT
    }

    /** Whether the line has a trusted prefix and may therefore be coloured. */
    fun mayColour(line: String) = trusted(line) != null

    /** Removes escape sequences and control characters from a raw line. */
    fun clean(raw: String) = controls.replace(ansi.replace(raw, ""), "")
}
