package com.allavel.launcher.features.cloud.support

import com.allavel.launcher.features.cloud.console.ConsoleSession
import com.allavel.launcher.features.cloud.console.ServerLogLine
import java.text.Normalizer

/**
 * Prepara las últimas líneas de consola del servidor para enviarlas a un modelo
 * de IA.
 *
 * Las líneas son datos NO confiables. Por eso se limpian (sin códigos § ni de
 * escape), se sanean (sin caracteres invisibles/bidi, con NFKC), se reducen a
 * formas seguras (nunca se reproduce texto libre largo) y se acotan en cantidad
 * y tamaño. Solo se conservan las líneas de nivel WARN/ERROR/FATAL con sus
 * trazas, los mensajes INFO conocidos y los errores de arranque del lanzador.
 */
object LogForAi {

    const val MAX_LINES = 100
    const val MAX_CHARS = 12000
    private const val MAX_LINE = 1000
    const val MAX_FREE_TEXT = 60
    const val MAX_FRAMES = 8

    /** Secuencias de sección de Minecraft ('§' + código de 1 carácter). */
    private val SECTION = Regex("§.")

    /** Caracteres invisibles y de control bidi. */
    private val INVISIBLES = Regex("[\\p{Cf}\\u00AD\\u180E\\u2028\\u2029]")

    /** Texto entre comillas. */
    private val QUOTED = Regex("\"[^\"]{0,200}\"|'[^']{0,200}'")

    /** URLs. */
    private val URL = Regex("(?i)\\b(https?|ftp)://\\S{1,300}")

    private val PAPER = ServerLogLine.PAPER

    private val THREADED = ServerLogLine.THREADED

    /** Nombres de hilo conocidos, incluidos los numerados (worker-N). */
    private val KNOWN_THREADS = Regex(
        "^(Server thread|main|Worker-Main-\\d{1,3}|ServerMain|Server Watchdog"
            + "|Server console handler|Server Shutdown Thread|modloading-worker-\\d{1,3})$"
    )

    /** Mensajes que parecen chat de jugadores o comandos. */
    private val CHAT = Regex(
        "^(\\[Not Secure\\]|\\[Server\\]|<|\\* |\\[[^\\]]{1,24}\\] ?[A-Za-z0-9_]{1,16}\\b"
            + "|[A-Za-z0-9_]{1,16} ?(:|»|>>|->|→) "
            + "|[A-Za-z0-9_]{1,16} (whispers|issued server command|lost connection"
            + "|joined the game|left the game))"
    )
    /** Mensajes INFO conocidos que se conservan. */
    private val INFO_SIGNATURES = listOf(
        "Starting minecraft server version [\\w.\\-]{1,30}",
        "Loading properties", "Default game type: [A-Z]{1,20}", "Preparing level \"[^\"]{1,60}\"",
        "Done \\(\\d{1,4}(\\.\\d{1,3})?s\\)! For help, type \"help\"",
        "Stopping server", "Stopping the server",
        "Starting Minecraft server on [\\w.*\\-]{0,60}:\\d{1,5}",
        "Loading Minecraft [\\w.\\-]{1,30} with Fabric Loader [\\w.\\-+]{1,30}",
        "Loading \\d{1,4} mods:",
        "You need to agree to the EULA in order to run the server\\. Go to eula\\.txt for more info\\.",
        "Unsupported class file major version \\d{2,3}",
    ).map { Regex("^$it$") }

    /** Errores de arranque del lanzador Java: se conservan tal cual. */
    private val LAUNCHER_ERRORS = listOf(
        "Error: Unable to access jarfile [\\w.\\-/]{1,100}",
        "Error: Could not find or load main class [\\w.\$]{1,200}",
        "Error: A JNI error has occurred, please check your installation and try again",
        "Unsupported class file major version \\d{2,3}",
    ).map { Regex("^$it$") }

    private val FRAME = Regex("^\\s*at ([\\w\$.<>/]{1,200})\\(([\\w\$.\\- ]{0,100}(:\\d{1,6})?)\\)")
    private val MORE = Regex("^\\s*\\.\\.\\. \\d{1,6} more$")
    private val CAUSE = Regex("^\\s*(Caused by|Suppressed): ([a-zA-Z_\$][\\w\$]*(\\.[\\w\$]+)+)")
    private val CLASS_LINE = Regex("^([a-z_\$][\\w\$]*(\\.[\\w\$]+)+)(: |$)")
    private val EXCEPTION = Regex("^([a-z_\$][\\w\$]*(\\.[\\w\$]+)+(Exception|Error|Throwable))(: |$)")

    /** Limpia una línea cruda: quita códigos de escape y de sección y los
     *  invisibles, normaliza con NFKC y acota. No filtra. */
    fun clean(line: String): String {
        // Reads up to twice MAX_LINE before cleaning, because escape and section codes are removed
        // afterwards. The final take(MAX_LINE) then bounds the visible text.
        var s = ConsoleSession.clean(line.take(MAX_LINE * 2))
        s = SECTION.replace(s, "")
        s = INVISIBLES.replace(s, "")
        s = Normalizer.normalize(s, Normalizer.Form.NFKC)
        return s.trimEnd().take(MAX_LINE)
    }

    /** Reduce a forma segura texto ya aceptado: quita el texto entre comillas y
     *  las URLs, colapsa espacios y acota a [MAX_FREE_TEXT] caracteres. */
    fun redact(text: String): String {
        var t = text
        t = QUOTED.replace(t, "")
        t = URL.replace(t, "")
        t = Regex("\\s{2,}").replace(t, " ").trim()
        // With the appended ellipsis the result can be MAX_FREE_TEXT + 1 characters.
        return if (t.length > MAX_FREE_TEXT) t.take(MAX_FREE_TEXT).trimEnd() + "\u2026" else t
    }

    private sealed interface Parsed {
        data class Header(val prefix: String, val level: String, val message: String) : Parsed
        object Other : Parsed
    }

    /** Reconoce el prefijo de log (Paper o con hilo conocido) de una línea ya limpia. */
    private fun parse(line: String): Parsed {
        PAPER.find(line)?.let {
            return Parsed.Header(it.value, it.groupValues[2], line.substring(it.value.length))
        }
        THREADED.find(line)?.let {
            // A prefix with an unknown thread name counts as Other. Inside a block it is then
            // tested as a continuation line.
            if (!it.groupValues[2].matches(KNOWN_THREADS)) return Parsed.Other
            return Parsed.Header(it.value, it.groupValues[3], line.substring(it.value.length))
        }
        return Parsed.Other
    }

    /** Las líneas recientes filtradas para el modelo, más viejas primero.
     *  Conserva WARN/ERROR/FATAL reducidos a la excepción o a texto acotado, sus
     *  frames (hasta [MAX_FRAMES]), los INFO conocidos y los errores del
     *  lanzador; acota a [MAX_LINES] líneas y [MAX_CHARS] caracteres. */
    fun prepare(lines: List<String>): List<String> {
        val kept = ArrayList<String>()
        var inBlock = false
        var frames = 0

        for (raw in lines) {
            val line = clean(raw)
            // A blank line ends any exception block.
            if (line.isBlank()) { inBlock = false; continue }
            val p = parse(line)

            if (p is Parsed.Header) {
                inBlock = false
                val message = p.message.trim()
                // Un mensaje de chat es contenido del juego, aunque imite el formato de log.
                if (message.isEmpty() || CHAT.containsMatchIn(message)) continue
                if (p.level == "WARN" || p.level == "ERROR" || p.level == "FATAL") {
                    // Only the exception class name is kept. Its message is discarded, and any
                    // other text is redacted.
                    val cls = EXCEPTION.find(message)?.groupValues?.get(1)
                    kept.add(p.prefix + (cls ?: redact(message)))
                    inBlock = true; frames = 0
                } else if (INFO_SIGNATURES.any { it.matches(message) }) {
                    // Quoted text is kept only as a marker: Preparing level "world" becomes
                    // Preparing level "…".
                    kept.add(p.prefix + QUOTED.replace(message, "\"\u2026\""))
                }
                continue
            }

            if (inBlock && p == Parsed.Other) {
                val frame = FRAME.find(line); val cause = CAUSE.find(line)
                // EXCEPTION is tried first. CLASS_LINE also accepts dotted class names without an
                // Exception, Error or Throwable suffix.
                val exception = EXCEPTION.find(line) ?: CLASS_LINE.find(line)
                when {
                    frame != null -> {
                        // Post-increment keeps frames 0 to 7. Later frames are still counted and
                        // swallowed, so the block stays open without growing.
                        if (frames++ < MAX_FRAMES)
                            kept.add("\tat ${frame.groupValues[1]}(${frame.groupValues[2]})")
                    }
                    MORE.matches(line) -> {}
                    cause != null -> {
                        // Each cause or nested exception gets its own budget of MAX_FRAMES frames.
                        kept.add("${cause.groupValues[1]}: ${cause.groupValues[2]}"); frames = 0
                    }
                    exception != null -> { kept.add(exception.groupValues[1]); frames = 0 }
                    else -> inBlock = false
                }
            }

            // Header lines never reach this check because of the earlier continue. Lines inside a
            // trace are only tested once the block has ended.
            if (!inBlock && LAUNCHER_ERRORS.any { it.matches(line) }) kept.add(line)
        }

        // Conserva del final hacia el inicio hasta agotar el límite de caracteres.
        val newest = kept.takeLast(MAX_LINES)
        val out = ArrayDeque<String>()
        var total = 0
        for (l in newest.asReversed()) {
            // Stops at the first line that doesn't fit rather than skipping it, so the kept lines
            // stay contiguous up to the newest. For example, 100 lines of 150 characters total
            // 15000, so only the newest 80 (12000) remain. Separators are not counted.
            if (total + l.length > MAX_CHARS) break
            out.addFirst(l)
            total += l.length
        }
        return out.toList()
    }
}
