package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices
import java.nio.file.Path

/** Loads a validated unpacked module folder for a newly created template. */
internal suspend fun loadUnpackedModuleForTemplate(
    s: AppServices,
    folder: Path,
    validated: com.allavel.launcher.features.modules.runtime.PackageValidator.ValidatedPackage,
) {
    // The manifest from validation is reused instead of reading the folder again, and no
    // notification is sent.
    s.modules.loadUnpacked(folder, validated.manifest)
}
