package com.allavel.launcher.features.java

import com.allavel.launcher.game.java.InstalledRuntime

/** Which row's Java raised the dialog. */
internal sealed interface JavaDialog {
    /** Confirmation before re-downloading one runtime from scratch. */
    data class Repair(val runtime: InstalledRuntime) : JavaDialog

    /** Confirmation before deleting one runtime. */
    data class Delete(val runtime: InstalledRuntime, val bytes: Long) : JavaDialog
}
