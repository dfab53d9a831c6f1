package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.game.launch.SessionIdRedactor
import java.nio.file.Files
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun AgentTools.readLogs(args: JsonObject, context: ToolContext): JsonElement {
    val ref = req(args, "instance")
    val inst = instance(ref)
    val tail = i(args, "tail_lines", 200, 1, 2000)
    // Any failure resolving latest.log through the sandbox yields null and falls back to the
    // session log instead of failing the tool.
    val latest = runCatching {
        sandbox(inst).existing("logs/latest.log")
    }.getOrNull()
    return if (latest != null) {
        val size = Files.size(latest)
        // A 5,000,000-byte log skips 3,000,000 bytes and reads only the last 2,000,000. A cut
        // inside a UTF-8 character decodes to a replacement character.
        val bytes = Files.newInputStream(latest).use { input ->
            // Read at most the last 2 MB of the log.
            if (size > 2_000_000) input.skip(size - 2_000_000)
            input.readAllBytes()
        }
        buildJsonObject {
            put("path", "logs/latest.log")
            put("modified", com.allavel.launcher.features.modules.host.IsoTime.format(
                Files.getLastModifiedTime(latest).toMillis()))
            put("text", SessionIdRedactor.forExport(tail(bytes.decodeToString(), tail)))
        }
    } else {
        // Fall back to the captured launcher session log.
        val session = services.launcher.session(inst.id)
        // With no log file and no session, this returns an error object rather than throwing.
        if (session == null) {
            buildJsonObject {
                put("error", "not_found")
                put("message", "logs/latest.log does not exist; the instance has probably never been launched.")
            }
        } else {
            buildJsonObject {
                put("source", "launcher session")
                // Redact session ids before the log text is returned.
                val text = session.log.all().takeLast(tail).joinToString("\n") { it.message }
                put("text", SessionIdRedactor.forExport(text))
            }
        }
    }
}
