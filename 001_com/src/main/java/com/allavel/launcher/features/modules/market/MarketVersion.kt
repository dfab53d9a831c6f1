/*
 * Holds one marketplace module version as a serializable record, mapping snake_case JSON keys and
 * defaulting absent fields; permissions is recomputed from the raw manifest JSON on every access.
 */
package com.allavel.launcher.features.modules.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Uma versão de um módulo no marketplace. */
@Serializable
data class MarketVersion(
    val id: String = "",
    val version: String,
    val changelog: String? = null,
    val manifest: JsonElement? = null,
    val sha256: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    val status: String = "approved",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
) {
    /** Permissões declaradas no manifest (quando houver). */
    val permissions: List<String>
        get() {
            // A null or non-object manifest gives an empty list instead of failing.
            val obj = manifest as? JsonObject ?: return emptyList()
            // A missing or non-array "permissions" key also gives an empty list.
            val arr = obj["permissions"] as? JsonArray ?: return emptyList()
            // Nested arrays or objects are dropped; primitives keep their text, so 5 becomes "5"
            // and a JSON null becomes "null".
            return arr.mapNotNull { (it as? JsonPrimitive)?.content }
        }
}
