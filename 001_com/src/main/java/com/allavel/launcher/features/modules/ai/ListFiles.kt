/*
 * Lists one folder of an instance's sandbox for the agent. The path is resolved against the
 * sandbox, and each entry is resolved to its real path and kept only if it stays under the real
 * root. The kept entries are then sorted by path and capped at 300.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.features.modules.runtime.HostError
import java.nio.file.Files
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** List the entries of a folder under the instance's sandbox root. */
internal suspend fun AgentTools.listFiles(args: JsonObject, context: ToolContext): JsonElement {
    val inst = instance(args.req("instance"))
    // A missing path, "/" or "." all become the empty string, meaning the sandbox root; "/mods/"
    // becomes "mods".
    val path  = args.s("path")?.trim('/')?.takeIf { it != "." } ?: ""
    val sb = sandbox(inst)
    val dir = sb.existing(path, "path", true)
    if (!Files.isDirectory(dir)) throw HostError.invalid("path", "is a file, not a folder")
    // Entries whose real path escapes the root (e.g. through symlinks) are dropped.
    // toRealPath throws on a dangling link — those are skipped.
    val realRoot = sb.root.toRealPath()
    val entries = Files.list(dir).use { it.toList() }.mapNotNull { p ->
        val real = runCatching { p.toRealPath() }.getOrNull() ?: return@mapNotNull null
        if (!real.startsWith(realRoot)) return@mapNotNull null
        // This is tested on the real path, so a link to a folder is reported as a dir and gets no
        // size.
        val isDir = Files.isDirectory(real)
        buildJsonObject {
            put("path", if (path.isEmpty()) p.fileName.toString() else "$path/${p.fileName}")
            put("type", if (isDir) "dir" else "file")
            if (!isDir) put("size", Files.size(real))
        }
    }.sortedBy { (it["path"] as JsonPrimitive).content }
    return buildJsonObject {
        put("count", entries.size)
        // count holds the full total, while only the first 300 entries in path order are returned.
        put("entries", JsonArray(entries.take(300)))
        if (entries.size > 300) put("truncated", true)
    }
}
