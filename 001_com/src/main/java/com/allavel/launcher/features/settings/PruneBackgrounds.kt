package com.allavel.launcher.features.settings

import com.allavel.launcher.ui.theme.BackgroundImages
import java.nio.file.Path

/** Prunes the imported backgrounds in [backgrounds] without sparing any by
 *  name; blocking, for IO callers. */
internal fun clearBackground(backgrounds: Path) =
    BackgroundImages.prune(backgrounds, keep = null)
