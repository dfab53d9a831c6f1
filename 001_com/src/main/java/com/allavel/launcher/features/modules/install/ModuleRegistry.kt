/*
 * Keeps installed modules, keyed by id, in a JsonFileStore; reads come from its current value, and
 * every write passes through mutate, which stores a copied file holding the transformed list.
 */
package com.allavel.launcher.features.modules.install

import com.allavel.launcher.core.storage.JsonFileStore
import kotlinx.coroutines.flow.StateFlow
import java.nio.file.Path

/**
 * The set of installed modules, persisted as JSON in the given file.
 */
class ModuleRegistry(file: Path) {
    private val store = JsonFileStore(
        file = file,
        serializer = InstalledModulesFile.serializer(),
        default = { InstalledModulesFile() },
    )

    val state: StateFlow<InstalledModulesFile> = store.state

    val modules: List<InstalledModule> get() = store.value.modules

    fun get(id: String): InstalledModule? = modules.firstOrNull { it.id == id }

    /**
     * Replacing drops the old entry and appends the new one, so a replaced module moves to the end
     * of the list.
     */
    fun put(module: InstalledModule) = mutate { list -> list.filterNot { it.id == module.id } + module }

    fun update(id: String, transform: (InstalledModule) -> InstalledModule) = mutate { list ->
        val current = list.firstOrNull { it.id == id } ?: return@mutate list
        list.filterNot { it.id == id } + transform(current)
    }

    /**
     * Removing an absent id is a no-op.
     */
    fun remove(id: String) = mutate { list -> list.filterNot { it.id == id } }

    private fun mutate(transform: (List<InstalledModule>) -> List<InstalledModule>) {
        store.update { it.copy(modules = transform(it.modules)) }
    }
}
