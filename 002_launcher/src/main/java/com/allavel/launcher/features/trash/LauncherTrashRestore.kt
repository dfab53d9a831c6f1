package com.allavel.launcher.features.trash

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.FileAlreadyExistsException
import kotlinx.coroutines.flow.update

/** Action de restauration : valide (restaurable, pas en jeu) puis restaure l'instance ou l'élément. */
internal suspend fun LauncherTrash.restoreEntry(entry: TrashEntry): UiText {
    val item = entry.item
    // Non-restorable entries are rejected before anything is touched on disk.
    if (!entry.restorable) throw UserFacingException(UiText.of(TrashStrings.notRestorable))
    val message = if (item.category == "instances") {
        val restored = services.instances.restore(item.path)
        UiText.of(TrashStrings.restoredInstance, restored.name)
    } else {
        // The running-game check applies only to non-instance items linked to an instance.
        entry.instance?.let { instance ->
            if (services.launcher.running.value.contains(instance.id)) {
                throw UserFacingException(UiText.of(TrashStrings.closeGameFirst))
            }
        }
        try {
            trash.restoreToOrigin(item.path)
        } catch (e: FileAlreadyExistsException) {
            throw UserFacingException(UiText.of(TrashStrings.placeTaken, entry.title), e)
        }
        afterRestore(item.category, entry.instance)
        UiText.of(TrashStrings.restored, entry.title)
    }
    // Reached only on success, since every failure above throws first.
    _changes.update { it + 1 }
    return message
}
