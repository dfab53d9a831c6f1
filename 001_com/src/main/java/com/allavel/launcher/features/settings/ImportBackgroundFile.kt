package com.allavel.launcher.features.settings

import com.allavel.launcher.ui.theme.BackgroundImages
import java.nio.file.Path

/**
 * The blocking half of [importBackground]: copies [file] into [backgrounds].
 * Returns the stored name.
 */
internal fun importBackgroundFile(file: Path, backgrounds: Path): String =
    BackgroundImages.import(file, backgrounds)
