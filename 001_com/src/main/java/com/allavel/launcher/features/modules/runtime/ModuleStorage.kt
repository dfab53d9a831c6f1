package com.allavel.launcher.features.modules.runtime

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Almacén clave–valor por módulo.
 *
 * Se **serializa entero** a UN JSON cada vez que se escribe. Valor máx. 1 MiB
 * (error `too_large`) y 1 MiB de cuota total del módulo (error `quota_exceeded`
 * si excede).
 */
internal class ModuleStorage(private val file: Path) {

    companion object {
        const val QUOTA = 1048576L             // 1 MiB
        const val MAX_KEY = 128
    }

    /** Los datos se cargan perezosamente y se mantienen en memoria (serializar por escritura). */
    private var cache: MutableMap<String, JsonElement>? = null

    @Synchronized
    private fun data(): MutableMap<String, JsonElement> {
        cache?.let { return it }
        // Non-object JSON loads as an empty map. A malformed file throws and leaves the cache
        // unset, so the next call rereads the file.
        val loaded: MutableMap<String, JsonElement> = try {
            if (Files.exists(file)) {
                val obj = Json.parseToJsonElement(Files.readString(file))
                (obj as? JsonObject)?.toMutableMap() ?: mutableMapOf()
            } else mutableMapOf()
        } catch (e: Exception) {
            throw HostError.io("storage file is unreadable: ${e.message}")
        }
        cache = loaded
        return loaded
    }

    @Synchronized
    fun get(key: String): JsonElement? = data()[key]

    @Synchronized
    fun keys(): List<String> = data().keys.sorted()

    /** Guarda/sobrescribe una clave (valor = cualquier JSON, p. ej. `JsonPrimitive(123)`). */
    @Synchronized
    fun set(key: String, value: JsonElement) {
        // This runs first so a single oversized value gets its own too_large code. The whole-map
        // check below would also reject it.
        if (utf8Length(value.toString()) > QUOTA)              // valor por encima de 1 MiB
            throw HostError("too_large", "The value is larger than 1 MiB", HostError.detailsOf("limit" to QUOTA))
        // Works on a copy, so a rejected quota or a failed write leaves the cached map untouched.
        val next = data().toMutableMap().also { it[key] = value }
        val nextJson = JsonObject(next).toString()
        if (utf8Length(nextJson) > QUOTA)                      // el módulo excede su cuota
            throw HostError("quota_exceeded", "Storage is full: the module's data would exceed 1 MiB", HostError.detailsOf("limit" to QUOTA))
        // The cache is replaced only after the write succeeds, which keeps memory in step with the
        // file.
        write(nextJson); cache = next
    }

    @Synchronized
    fun remove(key: String) {
        if (key !in data()) return
        val next = data().toMutableMap().also { it.remove(key) }
        write(JsonObject(next).toString()); cache = next
    }

    /** Tamaño en bytes UTF-8 de los datos del módulo serializados. */
    @Synchronized
    fun sizeBytes(): Long = utf8Length(JsonObject(data()).toString())

    private fun write(json: String) {
        try {
            Files.createDirectories(file.parent)
            // The temp file sits beside the target so ATOMIC_MOVE stays on one filesystem.
            val tmp = file.resolveSibling("${file.fileName}.tmp")   // escritura atómica
            Files.writeString(tmp, json)
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            throw HostError.io(e.message)
        }
    }
}
