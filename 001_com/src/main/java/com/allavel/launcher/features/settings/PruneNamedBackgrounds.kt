package com.allavel.launcher.features.settings

import com.allavel.launcher.ui.theme.BackgroundImages
import java.nio.file.Path

/** [pruneBackgrounds] sparing [name], the background just imported. */
internal fun pruneNamedBackgrounds(backgrounds: Path, name: String) =
    BackgroundImages.prune(backgrounds, keep = name)
