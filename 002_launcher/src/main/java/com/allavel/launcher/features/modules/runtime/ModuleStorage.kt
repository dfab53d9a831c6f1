package com.allavel.launcher.features.modules.runtime

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Stockage privé d'un module : une clé→valeur par fichier, JSON, 1 MiB max par module.
 * En mémoire + réécriture atomique à chaque mutation (pas de risque d'état à moitié écrit).
 */
class ModuleStorage(private val file: Path) {

    private var cache: Map<String, JsonElement>? = null

    @Synchronized
    private fun data(): Map<String, JsonElement> = cache ?: run {
        val loaded: Map<String, JsonElement> = try {
            if (Files.exists(file)) {
                // Un contenu JSON qui n'est pas un objet compte comme un stockage vide.
                (Json.parseToJsonElement(Files.readString(file)) as? JsonObject)?.toMutableMap()
                    ?: LinkedHashMap()
            } else {
                LinkedHashMap()
            }
        } catch (e: Exception) {
            // Un fichier illisible devient une erreur d'E/S de l'hôte.
            throw HostError.io("storage file is unreadable: ${e.message}")
        }
        // The cache is set only after a successful load, so a failed read is retried on the next
        // call.
        loaded.also { cache = it }
    }

    /** La valeur de la clé, ou null si absente. */
    @Synchronized
    operator fun get(key: String): JsonElement? = data()[key]

    /** Les clés, ordre alphabétique. */
    @Synchronized
    fun keys(): List<String> = data().keys.sorted()

    /**
     * Pose la clé. Refuse au-delà de 1 MiB de stockage du module ou une valeur
     * unique de plus de 1 MiB.
     */
    @Synchronized
    operator fun set(key: String, value: JsonElement) {
        // The value is checked alone first, so an oversized value reports too_large rather than
        // quota_exceeded.
        val valueBytes = value.toString().utf8Length()
        if (valueBytes > QUOTA) {
            throw HostError("too_large", "The value is larger than 1 MiB",
                HostError.detailsOf("limit" to QUOTA))
        }
        // The limit covers the whole serialized object with the new value in place, so replacing a
        // key frees its old size. For example, 600 KiB already stored plus a 500 KiB value is
        // refused with quota_exceeded.
        val next = LinkedHashMap(data()).apply { put(key, value) }
        val nextBytes = JsonObject(next).toString().utf8Length()
        if (nextBytes > QUOTA) {
            throw HostError("quota_exceeded", "Storage is full: the module's data would exceed 1 MiB",
                HostError.detailsOf("limit" to QUOTA))
        }
        // The cache changes only after the write succeeds, so a failed write leaves memory and
        // disk in agreement.
        write(JsonObject(next).toString())
        cache = next
    }

    /** Supprime la clé (sans effet si absente). */
    @Synchronized
    fun remove(key: String) {
        val current = data()
        // A missing key returns without rewriting the file.
        if (!current.containsKey(key)) return
        val next = LinkedHashMap(current).apply { remove(key) }
        write(JsonObject(next).toString())
        cache = next
    }

    /** Empreinte totale, en octets. */
    @Synchronized
    fun sizeBytes(): Long = JsonObject(data()).toString().utf8Length()

    private fun write(json: String) {
        try {
            Files.createDirectories(file.parent)
            // The temp file is a sibling so the move stays on one file system, letting readers see
            // only the whole old or whole new file.
            val tmp = file.resolveSibling("${file.fileName}.tmp")
            Files.writeString(tmp, json)
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            throw HostError.io(e.message)
        }
    }

    companion object {
        /** Quota de stockage par module : 1 MiB. */
        const val QUOTA = 1024L * 1024L

        /** Longueur max d'une clé. */
        const val MAX_KEY = 128
    }
}
