package com.allavel.launcher.features.trash

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.features.worlds.worlds
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.LoggerFactory

/**
 * Recently deleted items, with undo. `Trash` does the file work; this service works out what each
 * entry knows about itself (the instance it belongs to, and whether it can go back to where it came
 * from) and tells screens that cache trash or instance state when something has changed.
 */
class LauncherTrash(private val services: AppServices) {
    private val log = LoggerFactory.getLogger(LauncherTrash::class.java)

    private val _changes = MutableStateFlow(0)

    /** Counts everything that changes the trash, for screens that cache a snapshot of their content. */
    val changes: StateFlow<Int> = _changes.asStateFlow()

    private val trash get() = services.trash

    /** Whether the undo trash beta feature is turned on. */
    val enabled: Boolean get() = services.settings.current.isEnabled(BetaFeature.UNDO_TRASH)

    fun entries(): List<TrashEntry> {
        // Keys are absolute and normalized so that the startsWith test below compares like with
        // like. Instances sharing a directory keep only the last one.
        val byGameDir = services.instances.instances.associateBy {
            services.instances.gameDir(it.id).toAbsolutePath().normalize()
        }
        return trash.items().map { item ->
            // A deleted instance keeps its whole JSON in the record; that gives the entry its name.
            val recordInstance = item.record
                ?.takeIf { item.category == "instances" }
                ?.meta?.get("instance")
                ?.let { runCatching { launcherJson.decodeFromString(Instance.serializer(), it) }.getOrNull() }
            // The owner is the instance whose game directory strictly contains the original path;
            // the game directory itself matches no instance. If several contain it, the first in
            // map order wins.
            val owner = item.original?.toAbsolutePath()?.normalize()
                ?.let { o -> byGameDir.entries.firstOrNull { o.startsWith(it.key) && o != it.key }?.value }
            val title = recordInstance?.name ?: item.name.removeSuffix(".disabled")
            // Needs a record, and a known category or a decodable instance. Categories inside an
            // instance also need that instance to still exist; the instances category is exempt.
            val restorable = item.record != null &&
                (item.category in RESTORABLE || recordInstance != null) &&
                (item.category == "instances" || owner != null || item.category !in INSIDE_INSTANCES)
            // The tree size first; when that is 0, the file's own size, and 0 if that cannot be read.
            val size = FileTrees.size(item.path).takeIf { it > 0L }
                ?: runCatching { Files.size(item.path) }.getOrDefault(0L)
            TrashEntry(item, title, owner, restorable, size)
        }
    }

    /** Puts an entry back where it came from and returns the message to show. */
    suspend fun restore(entry: TrashEntry): UiText = withContext(Dispatchers.IO) {
        if (!entry.restorable) throw UserFacingException(UiText.of(TrashStrings.notRestorable))
        val item = entry.item
        if (item.category == "instances") {
            // Deleted instances go back through the instance service rather than the trash, so the
            // running-game check below never applies to them.
            val restored = services.instances.restore(item.path)
            _changes.update { it + 1 }
            return@withContext UiText.of(TrashStrings.restoredInstance, restored.name)
        }
        // Nothing is put back into the instance of a game that is running.
        val instance = entry.instance
        // Only entries with an owning instance are checked; others restore even while a game runs.
        if (instance != null && instance.id in services.launcher.running.value) {
            throw UserFacingException(UiText.of(TrashStrings.closeGameFirst))
        }
        try {
            trash.restoreToOrigin(item.path)
        } catch (e: FileAlreadyExistsException) {
            // Something else now takes the original place.
            throw UserFacingException(UiText.of(TrashStrings.placeTaken, entry.title), e)
        }
        // Runs only after the file is back in place. A failed content rescan is swallowed, so the
        // restore still reports success.
        afterRestore(item.category, entry.instance)
        _changes.update { it + 1 }
        UiText.of(TrashStrings.restored, entry.title)
    }

    /** Lets readers that cache worlds or instance content see what was restored. */
    private fun afterRestore(category: String, instance: Instance?) {
        when (category) {
            "worlds", "datapacks", "backups" ->
                services.worlds.notifyChanged()
            "content" -> instance?.let { runCatching { services.content.scan(it.id) } }
            else -> Unit
        }
    }

    /** Deletes this entry for good. */
    suspend fun purge(entry: TrashEntry) = withContext(Dispatchers.IO) {
        trash.purge(entry.item.path)
        _changes.update { it + 1 }
    }

    /** Empties the trash. Returns the number of items that could not be deleted. */
    suspend fun purgeAll(): Int = withContext(Dispatchers.IO) {
        var failures = 0
        // Each purge is caught on its own, so one failure does not stop the rest; the count still
        // increments when every item fails.
        for (item in trash.items()) runCatching { trash.purge(item.path) }.onFailure { failures++ }
        _changes.update { it + 1 }
        failures
    }

    /**
     * Deletes items older than [KEEP_DAYS] when the trash is enabled and auto-empty is on.
     * Returns how many items were removed.
     */
    fun autoPurge(): Int {
        val settings = services.settings.current
        if (!settings.isEnabled(BetaFeature.UNDO_TRASH) || !settings.autoEmptyTrash) return 0
        // 7 × 86,400,000 ms = 604,800,000 ms, one week.
        return trash.purgeOlderThan(KEEP_DAYS * DAY_MS).also {
            if (it > 0) {
                log.info("Emptied {} trash item(s) older than {} days", it, KEEP_DAYS)
                _changes.update { it + 1 }
            }
        }
    }

    /**
     * Shows [text]. With the trash enabled, its action runs [undo] and reports the result;
     * otherwise the action is [fallback].
     */
    fun undoToast(text: UiText, fallback: UserMessage.Action? = null, undo: suspend () -> UiText) {
        // With the trash disabled and no fallback, the message has no action.
        val action = if (!enabled) fallback else UserMessage.Action(UiText.of(TrashStrings.undo)) {
            services.scope.launch(Dispatchers.IO) {
                runCatching { undo() }
                    .onSuccess { services.notifier.info(it) }
                    .onFailure { services.notifier.error(it.toUiText()) }
                // Bumped whether the undo succeeded or failed, since a failed undo may still have
                // moved files.
                _changes.update { it + 1 }
            }
        }
        services.notifier.info(text, action)
    }

    companion object {
        const val KEEP_DAYS = 7L
        private const val DAY_MS = 86_400_000L

        /** Categories whose items can be put back where they came from. */
        private val RESTORABLE = setOf(
            "instances", "content", "worlds",
            "backups", "datapacks", "screenshots",
            "plugins", "server-mods",
        )

        /** Categories that live inside an instance; they can only go back while that instance exists. */
        private val INSIDE_INSTANCES = setOf(
            "content", "worlds",
            "datapacks", "screenshots",
        )
    }
}
