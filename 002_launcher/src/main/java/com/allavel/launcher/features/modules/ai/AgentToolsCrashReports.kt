package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.features.modules.runtime.HostError
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal suspend fun AgentTools.crashReports(args: JsonObject, context: ToolContext): JsonElement {
    val ref = req(args, "instance")
    val inst = instance(ref)
    val dir = services.instances.gameDir(inst.id).resolve("crash-reports")
    // A missing directory counts as having no reports.
    val reports = if (Files.isDirectory(dir)) {
        Files.list(dir).use { s ->
            s.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && it.fileName.toString().endsWith(".txt") }
                .toList()
        }.sortedByDescending { Files.getLastModifiedTime(it).toMillis() }
    } else {
        emptyList()
    }
    if (reports.isEmpty()) {
        return buildJsonObject {
            put("reports", JsonArray(emptyList()))
            put("message", "No crash reports in crash-reports/.")
        }
    }
    // A name must equal a listed file name exactly, so no other path can be selected.
    val wanted = s(args, "name")
    val target = if (wanted != null) {
        reports.firstOrNull { it.fileName.toString() == wanted }
            ?: throw HostError("not_found", "No crash report named $wanted")
    } else {
        reports.first()
    }
    // Re-open through the sandbox by relative path.
    val real = sandbox(inst).existing("crash-reports/" + target.fileName)
    val (text, truncated) = readText(real, 65536)
    return buildJsonObject {
        // Lists only the ten newest, though name may pick any report.
        putJsonArray("reports") { reports.take(10).forEach { add(JsonPrimitive(it.fileName.toString())) } }
        put("name", target.fileName.toString())
        put("modified", com.allavel.launcher.features.modules.host.IsoTime.format(
            Files.getLastModifiedTime(real).toMillis()))
        put("truncated", truncated)
        put("text", text)
    }
}
