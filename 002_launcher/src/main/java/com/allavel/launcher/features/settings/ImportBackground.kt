package com.allavel.launcher.features.settings

import com.allavel.launcher.ui.theme.BackgroundImages
import java.nio.file.Path

/** Copies [source] into the backgrounds folder and returns the stored file name. */
fun importBackground(source: Path, backgrounds: Path): String =
    BackgroundImages.import(source, backgrounds)
