package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices
import java.nio.file.Path

/** Validates a newly created template folder. */
internal suspend fun validateUnpackedPackageForCreate(s: AppServices, folder: Path) =
    s.modules.validateUnpacked(folder)
