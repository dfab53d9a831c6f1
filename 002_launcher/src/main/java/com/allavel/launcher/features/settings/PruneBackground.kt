package com.allavel.launcher.features.settings

import com.allavel.launcher.ui.theme.BackgroundImages
import java.nio.file.Path

/** Prunes the backgrounds folder, keeping [keep]. */
fun pruneBackground(backgrounds: Path, keep: String?) {
    // A null keep does the same as pruneAllBackgrounds, which also passes null.
    BackgroundImages.prune(backgrounds, keep)
}
