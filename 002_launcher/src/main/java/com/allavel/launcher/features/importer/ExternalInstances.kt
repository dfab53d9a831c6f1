package com.allavel.launcher.features.importer

import com.allavel.launcher.core.net.launcherJson
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// ── JsonObject helpers ──────────────────

/** Trimmed, non-blank string — or null. */
fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** Number that may be an int or a double (tolerate `3.0`). */
fun JsonObject.int(key: String): Int? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toInt()

/**
 * Only exact "true" or "false" parse; "True", "1" or "yes" give null.
 */
fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull()

/** Read + parse a JSON object file. Tolerant of a UTF-8 BOM. */
fun readJsonObject(file: Path): JsonObject {
    // Drop a leading byte-order mark so parsing starts at the first JSON character.
    val text = Files.readString(file).removePrefix("\uFEFF")
    val el = launcherJson.parseToJsonElement(text)
    // Arrays and primitives throw instead of being returned.
    return (el as? JsonObject) ?: throw IllegalArgumentException("$file is not a JSON object")
}
