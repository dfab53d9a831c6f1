package com.allavel.launcher.features.worlds

import com.allavel.launcher.game.world.WorldBackup

/**
 * The dialogs the worlds screen can have open.
 */
internal sealed interface WorldDialog {
    /** Confirm deleting a world. */
    data class Delete(val world: WorldEntry) : WorldDialog

    /** Copy a world. */
    data class Copy(val world: WorldEntry) : WorldDialog

    /** Restore a backup of the world named [name]. */
    data class Restore(val name: String, val backup: WorldBackup) : WorldDialog

    /** Delete a backup. */
    data class DeleteBackup(val backup: WorldBackup) : WorldDialog

    /** Add a datapack to a world. */
    data class AddDatapack(val world: WorldEntry) : WorldDialog

    /** Take a world to a server. */
    data class ToServer(val world: WorldEntry) : WorldDialog
}
