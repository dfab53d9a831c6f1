package com.allavel.launcher.features.library

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.instances.Instance
import java.nio.file.Files
import java.nio.file.Path

class InstanceTabMemory(private val store: JsonFileStore<InstanceTabsFile>) {
    /**
     * Gives "console", not null, for a remembered Console.
     */
    fun last(instanceId: String): String? = store.value.lastTab[instanceId]

    /** Persiste le dernier onglet (null = Console) d'une instance, et purge les entrées
     *  d'instances désormais absentes de [liveIds]. */
    fun remember(instanceId: String, tab: String?, liveIds: Set<String>) {
        // Console is stored as "console" rather than omitted, so choosing Console differs from
        // having no memory.
        val key = tab ?: CONSOLE
        // Pruning runs only when the tab changes, so stale ids remain until a different tab is
        // chosen.
        if (store.value.lastTab[instanceId] == key) return
        // The current instance is kept even when missing from liveIds; every other id not in
        // liveIds is dropped.
        store.update { f -> f.copy(lastTab = (f.lastTab + (instanceId to key)).filterKeys { it in liveIds || it == instanceId }) }
    }

    companion object {
        const val CONSOLE = "console"   // onglet Console
        const val CONTENT = "content"   // onglet Contenu

        /** L'instance a-t-elle du contenu ? Vrai dès qu'un dossier d'un [ContentKind] contient au moins
         *  une entrée non cachée (nom ne commençant pas par « . »). Une erreur de lecture compte comme vide. */
        fun hasContent(gameDir: Path): Boolean = ContentKind.entries.any { k ->
            gameDir.resolve(k.folder).let {
                // use closes the listing stream, releasing the directory handle.
                Files.isDirectory(it) && runCatching { Files.list(it).use { s -> s.anyMatch { e -> !e.fileName.toString().startsWith(".") } } }.getOrDefault(false)
            }
        }

        /** Onglet initial à l'ouverture (null = Console) : l'onglet explicite s'il y en a un ; la Console si
         *  l'instance tourne ; sinon l'onglet mémorisé s'il est encore valide ([visible] = ids d'onglets
         *  disponibles pour cette instance) ; sinon « Contenu » si l'instance a un modpack ou du contenu et
         *  que cet onglet est visible ; sinon la Console. */
        fun initialTab(explicit: String?, running: Boolean, remembered: String?, instance: Instance, hasContent: Boolean, visible: Set<String>): String? = when {
            explicit != null -> explicit            // onglet demandé explicitement
            running -> null                         // instance en cours : Console
            // A remembered "console" comes back as null, the Console; "settings" is restored even
            // when it is not in visible.
            remembered != null && remembered.let { it == null || it == CONSOLE || it == "settings" || it in visible } -> remembered.takeIf { it != CONSOLE }
            (instance.modpack != null || hasContent) && CONTENT in visible -> CONTENT
            else -> null                            // sinon la Console
        }

        fun of(services: AppServices): InstanceTabMemory = services.feature {
            InstanceTabMemory(JsonFileStore(services.paths.root.resolve("instance-tabs.json"), InstanceTabsFile.serializer()) { InstanceTabsFile() })
        }
    }
}
