package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.features.modules.host.IsoTime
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

/**
 * The crash reports of the instance: the `.txt` files of the `crash-reports`
 * folder, newest first. At most 10 names are listed, and the newest report
 * (or the one chosen in "name") is returned in a capped read (64 KiB).
 * "name" is matched exactly against the file names of the real listing, and
 * the chosen file is still resolved through the instance sandbox.
 */
internal suspend fun AgentTools.readCrashReport(args: JsonObject, context: ToolContext): JsonElement {
    val instance = instance(args.req("instance"))
    val dir = services.instances.gameDir(instance.id).resolve("crash-reports")
    val reports = if (Files.isDirectory(dir)) {
        Files.list(dir).use { stream ->
            stream.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) && it.fileName.toString().endsWith(".txt") }.toList()
        }.sortedByDescending { Files.getLastModifiedTime(it) }
    } else emptyList()
    // A missing folder and an empty one give the same answer, not an error.
    if (reports.isEmpty()) {
        return buildJsonObject {
            put("reports", JsonArray(emptyList()))
            put("message", "No crash reports in crash-reports/.")
        }
    }
    val wanted = args.s("name")
    val target = if (wanted != null) {
        // Names are compared with listed file names, which hold no path separators, so a name
        // containing a path never matches.
        reports.firstOrNull { it.fileName.toString() == wanted }
            ?: throw HostError("not_found", "No crash report named $wanted")
    } else reports.first()
    // The listing came from the game directory directly, so the chosen file is resolved again
    // through the sandbox before it is read.
    val file = sandbox(instance).existing("crash-reports/${target.fileName}")
    val (text, truncated) = readText(file, 64 * 1024)
    return buildJsonObject {
        // Only the listed names are capped at 10; "name" may pick any report in the folder.
        putJsonArray("reports") { reports.take(10).forEach { add(JsonPrimitive(it.fileName.toString())) } }
        put("name", target.fileName.toString())
        put("modified", IsoTime.format(Files.getLastModifiedTime(file).toMillis()))
        put("truncated", truncated)
        put("text", text)
    }
}
