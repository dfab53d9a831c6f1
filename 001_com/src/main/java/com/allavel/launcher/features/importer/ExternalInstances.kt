package com.allavel.launcher.features.importer

import com.allavel.launcher.core.net.launcherJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.nio.file.Files
import java.nio.file.Path

/**
 * Shared lenient helpers for external launcher data: files may start with a BOM,
 * numbers may be stored as "2.0" or "4096", blank strings count as missing,
 * and fields may be omitted. KotlinX's strict typed access is the wrong tool here.
 */

internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)

/**
 * A value of any other JSON type reads as missing.
 */
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/**
 * Truncates toward zero: "4096" and "2.0" give 4096 and 2, "2.7" gives 2; non-numeric text gives
 * null.
 */
internal fun JsonObject.int_(key: String): Int? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toInt()

/**
 * Only exact "true" or "false" count; "1" or "yes" give null.
 */
internal fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull()

/** Parses a JSON file that may carry a UTF-8 BOM. */
internal fun readJsonObject(file: Path): JsonObject =
    launcherJson.parseToJsonElement(Files.readString(file).removePrefix("\ufeff")) as? JsonObject
        ?: throw IllegalArgumentException("$file is not a JSON object")
