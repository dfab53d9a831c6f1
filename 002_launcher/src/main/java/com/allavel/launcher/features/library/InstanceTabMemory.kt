package com.allavel.launcher.features.library

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.instances.Instance
import java.nio.file.Files
import java.nio.file.Path

/**
 * Which tab each instance was last on, so revisiting one lands on the tab it had open
 * instead of always snapping back to the same place.
 */
class InstanceTabMemory(
  private val store: JsonFileStore<InstanceTabsFile>,
) {
  fun last(instanceId: String): String? = store.value.lastTab[instanceId]

  /**
   * A null tab is stored as the console's id, so null and the console are remembered the same way.
   */
  fun remember(instanceId: String, tab: String?, liveIds: Set<String>) {
    val value = tab ?: CONSOLE
    // Skips the update when the value is unchanged, so pruning also waits for the next real
    // change.
    if (store.value.lastTab[instanceId] == value) return

    store.update { f ->
      // Entries outlive their instance; prune against the live library in the same
      // write so the map can't grow without bound across deleted instances.
      val fresh = (f.lastTab + (instanceId to value)).filterKeys { it in liveIds || it == instanceId }
      f.copy(lastTab = fresh)
    }
  }

  companion object {
    fun of(services: AppServices): InstanceTabMemory = services.feature(InstanceTabMemory::class) {
      InstanceTabMemory(
        JsonFileStore(
          file = services.paths.root.resolve("instance-tabs.json"),
          serializer = InstanceTabsFile.serializer(),
          default = { InstanceTabsFile() },
        ),
      )
    }

    /**
     * The tab to open an instance on, or null for the console.
     */
    fun initialTab(explicit: String?, running: Boolean, remembered: String?, instance: Instance, hasContent: Boolean, visible: Set<String>): String? = when {
      // An explicitly requested tab wins.
      explicit != null -> explicit
      // A running instance always opens on the console.
      running -> null
      // A remembered tab that can still be opened; the console reads as null.
      remembered != null && remembered.initialTabOk(visible) -> remembered.takeIf { it != CONSOLE }
      // A modpack or installed content opens on the content tab, but only if that tab is visible.
      // Otherwise it falls to null, which is the console.
      instance.modpack != null || hasContent -> CONTENT.takeIf { it in visible }
      else -> null
    }

    /**
     * Whether a remembered tab can still be opened: the console, settings, or a visible tab.
     */
    private fun String.initialTabOk(visible: Set<String>): Boolean =
      this == CONSOLE || this == "settings" || this in visible

    /**
     * The console's tab id.
     */
    const val CONSOLE: String = "console"

    /**
     * The content tab's id.
     */
    const val CONTENT: String = "content"

    /**
     * Whether [gameDir] has anything installed yet; hidden files don't count.
     */
    fun hasContent(gameDir: Path): Boolean = ContentKind.entries.any { kind ->
      val dir = gameDir.resolve(kind.folder)
      // A folder that can't be listed counts as empty instead of failing the whole check.
      Files.isDirectory(dir) && runCatching {
        // Files.list holds an open directory handle, so the stream is closed through use.
        Files.list(dir).use { children -> children.anyMatch { !it.fileName.toString().startsWith(".") } }
      }.getOrDefault(false)
    }

  }
}
