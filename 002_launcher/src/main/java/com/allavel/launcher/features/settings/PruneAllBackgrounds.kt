package com.allavel.launcher.features.settings

import com.allavel.launcher.ui.theme.BackgroundImages
import java.nio.file.Path

/** Prunes the backgrounds folder without naming a file to keep. */
fun pruneAllBackgrounds(backgrounds: Path) {
    // Null is passed as keep, so no stored file is named as one to spare.
    BackgroundImages.prune(backgrounds, null)
}
