package com.allavel.launcher.features.library

import com.allavel.launcher.i18n.Tr

/**
 * Private, so these strings are visible only inside this file.
 */
private object CreateStrings {
    /** Prompt shown while no version has been picked. */
    val pickVersion = Tr(
        en = "Pick a version to continue",
        es = "Elige una versión para continuar",
    )
}
