/*
 * Loads a validated unpacked package from its folder into the module service, then shows an info
 * toast with the manifest name and folder path.
 */
package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modules.runtime.PackageValidator
import com.allavel.launcher.i18n.UiText
import java.nio.file.Path

internal suspend fun loadUnpackedAndNotify(
    services: AppServices,
    folder: Path,
    pkg: PackageValidator.ValidatedPackage,
) {
    services.modules.loadUnpacked(folder, pkg.manifest)
    // Reached only if loading returns without throwing, so no toast follows a failed load.
    services.notifier.info(
        UiText.of(ModulesStrings.loadedToast, pkg.manifest.name, folder.toString()),
    )
}
