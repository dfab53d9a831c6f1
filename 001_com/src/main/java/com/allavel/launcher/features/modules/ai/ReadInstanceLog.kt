package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.features.modules.host.IsoTime
import com.allavel.launcher.game.launch.SessionIdRedactor
import java.nio.file.Files
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The tail of the instance's `logs/latest.log`; when that file does not exist,
 * the captured output of a launcher session of that instance, if there is one.
 *
 * The file read is capped: only the last 2,000,000 bytes are read, then
 * [tail] keeps the last N lines. Either text goes through
 * [SessionIdRedactor.forExport] before it is returned.
 */
internal suspend fun AgentTools.readInstanceLog(args: JsonObject, context: ToolContext): JsonElement {
    val instance = instance(args.req("instance"))
    val lines = args.i("tail_lines", 200, 1, 2000)
    // Any failure to resolve the file through the sandbox, not only a missing file, yields null
    // and falls back to the session log.
    val logFile = runCatching { sandbox(instance).existing("logs/latest.log") }.getOrNull()
    if (logFile != null) {
        val size = Files.size(logFile)
        val raw = Files.newInputStream(logFile).use { stream ->
            if (size > 2_000_000L) stream.skip(size - 2_000_000L)
            stream.readAllBytes()
        }
        return buildJsonObject {
            put("path", "logs/latest.log")
            put("modified", IsoTime.format(Files.getLastModifiedTime(logFile).toMillis()))
            put("text", SessionIdRedactor.forExport(tail(raw.decodeToString(), lines)))
        }
    }
    // No latest.log: a running session may still be in memory.
    val session = services.launcher.session(instance.id)
    return if (session != null) {
        buildJsonObject {
            put("source", "launcher session")
            put(
                "text",
                SessionIdRedactor.forExport(
                    session.log.all().takeLast(lines).joinToString("\n") { it.message },
                ),
            )
        }
    } else {
        buildJsonObject {
            put("error", "not_found")
            put("message", "logs/latest.log does not exist; the instance has probably never been launched.")
        }
    }
}
