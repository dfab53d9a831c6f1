package com.allavel.launcher.features.skins

import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.i18n.UiText
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.flow.StateFlow

/**
 * The user's local skin library: PNGs under [root], listed in `library.json`. Removed skins go
 * to the [trash].
 */
class SkinLibrary(
    private val root: Path,
    private val trash: Trash,
) {
    private val store = JsonFileStore(root.resolve("library.json"), SkinLibraryFile.serializer()) { SkinLibraryFile() }

    /** The library file as it changes, for the views. */
    val state: StateFlow<SkinLibraryFile> get() = store.state

    /** The saved skins, newest first. */
    val skins: List<SavedSkin> get() = store.value.skins.sortedWith(SavedSkinAddedAtDescending())

    fun findById(id: String): SavedSkin? = store.value.skins.firstOrNull { it.id == id }

    /** The PNG file of [entry], or null when its file name is not a plain name. */
    fun pathOf(entry: SavedSkin): Path? =
        entry.file.takeIf { SafePaths.isSafeFileName(it) }?.let { root.resolve(it) }

    /** Reads and re-validates the PNG of [entry]. */
    fun read(entry: SavedSkin): ValidSkinPng {
        val path = pathOf(entry)?.takeIf { Files.isRegularFile(it) }
            ?: throw InvalidSkinException(UiText.of(SkinsStrings.libraryFileMissing, entry.name))
        return SkinPng.validate(Files.readAllBytes(path))
    }

    /** Stores [png] under [name]; an entry with the same [id] is replaced. */
    fun add(name: String, variant: SkinVariant, png: ValidSkinPng, id: String = newId()): SavedSkin {
        require(ID.matches(id)) { "Bad skin id: $id" }
        Files.createDirectories(root)
        val entry = SavedSkin(id, cleanName(name), variant, "$id.png", System.currentTimeMillis())
        Files.write(root.resolve(entry.file), png.bytes)
        store.update { file -> file.copy(skins = file.skins.filterNot { it.id == id } + entry) }
        return entry
    }

    /** Removes the entry [id] and moves its file to the trash; returns where the file now is. */
    fun delete(id: String): Path {
        val entry = findById(id) ?: throw NoSuchElementException("No saved skin $id")
        store.update { file -> file.copy(skins = file.skins.filterNot { it.id == id }) }
        val path = pathOf(entry) ?: return root
        return if (Files.exists(path)) trash.move(path, "skins", entry.name) else path
    }

    companion object {
        /** Library ids: 32 lowercase hex characters. */
        val ID = Regex("^[0-9a-f]{32}$")

        fun newId(): String = UUID.randomUUID().toString().replace("-", "")

        /** A display name: trimmed, without control characters, at most 64 characters. */
        fun cleanName(name: String): String =
            name.filterNot { it.isISOControl() }.trim().take(64).ifEmpty { "Skin" }
    }
}
