package com.allavel.launcher.features.importer.sources

import com.allavel.launcher.features.importer.FoundSkin
import com.allavel.launcher.features.importer.readJsonObject
import com.allavel.launcher.features.importer.str
import com.allavel.launcher.features.skins.SkinPng
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.nio.file.Path
import java.util.Base64

/**
 * Carries the official launcher's custom skins over. The official launcher keeps them as base64
 * PNG data-URIs in `launcher_custom_skins.json`; we decode and validate them (a skin that doesn't
 * validate as a PNG isn't carried).
 */
object OfficialSkins {

    private const val PREFIX = "data:image/png;base64,"

    fun read(minecraftDir: Path): List<FoundSkin> {
        val file = minecraftDir.resolve("launcher_custom_skins.json")
        // The size is capped before parsing, since each skin is an embedded image.
        if (!readableFile(file, maxBytes = 32L * 1024 * 1024)) return emptyList()

        // A malformed file yields no skins rather than failing the import.
        val skins = runCatching { readJsonObject(file)["customSkins"] as? JsonObject }.getOrNull() ?: return emptyList()
        return skins.values.filterIsInstance<JsonObject>().mapNotNull { s ->
            val data = ((s["skinImage"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null)
                .takeIf { it.startsWith(PREFIX) } ?: return@mapNotNull null
            val bytes = runCatching { Base64.getDecoder().decode(data.removePrefix(PREFIX)) }.getOrNull() ?: return@mapNotNull null
            // Anything that fails PNG validation is dropped.
            runCatching { SkinPng.validate(bytes) }.getOrElse { return@mapNotNull null }
            // Slim holds only when the value's content is exactly "true", whether it is a JSON
            // boolean or a string.
            FoundSkin(name = s.str("name") ?: "Skin", slim = (s["slim"] as? JsonPrimitive)?.contentOrNull == "true", bytes = bytes, origin = file.toString())
        }
    }
}
