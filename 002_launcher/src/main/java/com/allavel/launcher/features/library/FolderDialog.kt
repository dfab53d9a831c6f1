package com.allavel.launcher.features.library

import com.allavel.launcher.instances.InstanceFolder

/** The folder dialog open over the screen (create, rename, or delete), at most one at a time. */
internal sealed interface FolderDialog {
    /**
     * Create carries no folder; Rename and Delete hold the folder they act on.
     */
    data object Create : FolderDialog
    data class Rename(val folder: InstanceFolder) : FolderDialog
    data class Delete(val folder: InstanceFolder) : FolderDialog
}
