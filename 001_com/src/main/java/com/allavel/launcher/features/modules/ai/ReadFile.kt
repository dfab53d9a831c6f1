/*
 * Reads a text file under an instance's sandbox and rejects folders. It returns at most max_bytes
 * of the file's text, along with a truncated flag.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.features.modules.runtime.HostError
import java.nio.file.Files
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Read a text file from the instance's sandbox root. */
internal suspend fun AgentTools.readFile(args: JsonObject, context: ToolContext): JsonElement {
    val inst = instance(args.req("instance"))
    val rel  = args.req("path").trim('/')
    val path = sandbox(inst).existing(rel)
    if (Files.isDirectory(path)) throw HostError.invalid("path", "is a folder; use list_files")
    // max_bytes defaults to 65536 and is limited to the range 1 to 262144.
    val max      = args.i("max_bytes", 65536, 1, 262144)
    val (text, truncated) = readText(path, max)
    return buildJsonObject {
        put("path", rel)
        // This is the full file size, not the length of the returned text.
        put("size", Files.size(path))
        put("truncated", truncated)
        put("text", text)
    }
}
