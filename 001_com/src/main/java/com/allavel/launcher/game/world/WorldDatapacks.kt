package com.allavel.launcher.game.world

import com.allavel.launcher.core.storage.Archives
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.storage.Trash
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.name
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Gestión de los datapacks de una carpeta `saves/<mundo>`: listar, activar/desactivar y borrar. */
object WorldDatapacks {

    /** Carpeta de los datapacks activos. */
    const val ENABLED_DIR = "datapacks"

    /** Carpeta donde el launcher deja los datapacks apagados. */
    const val DISABLED_DIR = "datapacks-disabled"

    /** Categoría de la papelera para los datapacks. */
    const val TRASH_CATEGORY = "datapacks"

    /** Tamaño máximo de un `pack.mcmeta` que se llega a leer. */
    private const val MAX_MCMETA = 65_536

    /** Datapacks del mundo: los activos (en `datapacks`) y los desactivados (en `datapacks-disabled`). */
    fun list(worldDir: Path): List<Datapack> =
        listDir(worldDir.resolve(ENABLED_DIR), enabled = true) +
            listDir(worldDir.resolve(DISABLED_DIR), enabled = false)

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private fun listDir(dir: Path, enabled: Boolean): List<Datapack> {
        // A missing or symlinked folder lists as empty.
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        // Entries are copied into a list inside use so the directory stream is closed. Sorting is
        // per folder, so enabled packs come before disabled ones.
        return Files.list(dir).use { it.toList() }.mapNotNull { entry ->
            when {
                Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS) ->
                    Datapack(entry, entry.name, enabled, folderPack = true, sizeBytes = folderSize(entry), description = runCatching { describeFolder(entry) }.getOrNull())
                Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS) && entry.name.endsWith(".zip", ignoreCase = true) ->
                    Datapack(entry, entry.name, enabled, folderPack = false, sizeBytes = Files.size(entry), description = runCatching { Archives.readZipEntry(entry, "pack.mcmeta", MAX_MCMETA)?.let(::descriptionOf) }.getOrNull())
                else -> null // un .txt suelto y demás no son datapacks
            }
        }.sortedBy { it.fileName.lowercase() }
    }

    /**
     * Activa ([enabled] = true, movido a `datapacks`) o desactiva (movido a `datapacks-disabled`) un
     * datapack — mover la entrada entera, así una carpeta o un `.zip`/`.txt` se alternan igual. No-op si
     * ya está ahí. Devuelve la nueva ruta.
     */
    fun setEnabled(worldDir: Path, pack: Datapack, enabled: Boolean): Path {
        // When the pack is already in the requested state, its path is returned as is and is not
        // validated.
        if (pack.enabled == enabled) return pack.path
        val source = requirePack(worldDir, pack)
        val dir = Files.createDirectories(worldDir.resolve(if (enabled) ENABLED_DIR else DISABLED_DIR))
        val target = dir.resolve(pack.fileName)
        // An entry with the same name in the destination folder is never replaced; the caller gets
        // FileAlreadyExistsException instead.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw FileAlreadyExistsException(target.toString())
        Files.move(source, target)
        return target
    }

    /** Borra un datapack del mundo mandándolo a la [trash] (reversible), con una [label] legible. */
    fun remove(worldDir: Path, pack: Datapack, trash: Trash, label: String): Path =
        trash.move(requirePack(worldDir, pack), TRASH_CATEGORY, label)

    /** Resuelve la ruta de un datapack y valida que es un hijo directo de una de las carpetas de este mundo. */
    private fun requirePack(worldDir: Path, pack: Datapack): Path {
        val path = pack.path.toAbsolutePath().normalize()
        val parent = path.parent
        val world = worldDir.toAbsolutePath().normalize()
        // Both paths are normalized first, so a path using ".." or a relative form still has to
        // sit directly inside this world's datapacks or datapacks-disabled folder.
        val inWorld = parent == world.resolve(ENABLED_DIR) || parent == world.resolve(DISABLED_DIR)
        if (!inWorld || !SafePaths.isSafeFileName(path.name)) {
            throw NoSuchFileException("${pack.path} is not a data pack of $worldDir")
        }
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) throw NoSuchFileException(path.toString())
        return path
    }

    // --- Descripción (pack.mcmeta `pack.description`) ---------------------------------------

    private fun describeFolder(dir: Path): String? {
        val meta = dir.resolve("pack.mcmeta")
        // A symlinked or oversized pack.mcmeta is not read.
        if (!Files.isRegularFile(meta, LinkOption.NOFOLLOW_LINKS) || Files.size(meta) > MAX_MCMETA) return null
        return descriptionOf(Files.readString(meta))
    }

    /** Texto plano de `pack.description` de un `pack.mcmeta`, sin códigos `§`, o null si no hay uno usable. */
    internal fun descriptionOf(mcmeta: String): String? {
        // Throws if the root isn't a JSON object; listDir turns that failure into a null
        // description.
        val pack = json.parseToJsonElement(mcmeta).jsonObject["pack"] as? JsonObject ?: return null
        val desc = pack["description"] ?: return null
        // Each § and the character after it are dropped and whitespace runs collapse, so "§aHi
        // §lthere" becomes "Hi there".
        val flat = flattenText(desc)
            .replace(Regex("§."), "") // códigos de formato ("§a", "§l", ...)
            .replace(Regex("\\s+"), " ").trim()
        return flat.takeIf { it.isNotEmpty() }
    }

    /** Aplana un componente de texto de Minecraft (string, array o componente con "text"/"extra") a plano. */
    private fun flattenText(el: JsonElement): String = when (el) {
        is JsonPrimitive -> el.contentOrNull ?: ""
        is JsonArray -> el.joinToString("") { flattenText(it) }
        is JsonObject -> {
            // Only "text" and "extra" are read, so other component keys add nothing;
            // {"text":"A","extra":["B",{"text":"C"}]} gives "ABC".
            val own = el["text"]?.let(::flattenText).orEmpty() + el["extra"]?.let(::flattenText).orEmpty()
            own
        }
    }

    /** Tamaño total de una carpeta (acotado). */
    private fun folderSize(dir: Path): Long =
        FileTrees.size(dir, 20_000)
}
