package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices
import java.nio.file.Path

/** Validates a selected unpacked module folder. */
internal suspend fun validateUnpackedPackageForLoad(s: AppServices, folder: Path) =
    s.modules.validateUnpacked(folder)
