package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import java.nio.file.Path

/** Loads a validated unpacked module folder and reports it in a notification. */
internal suspend fun loadUnpackedAndNotify(
    s: AppServices,
    folder: Path,
    validated: com.allavel.launcher.features.modules.runtime.PackageValidator.ValidatedPackage,
) {
    s.modules.loadUnpacked(folder, validated.manifest)
    // The toast is sent only after loadUnpacked returns, so a failed load throws without
    // announcing success.
    s.notifier.info(UiText.of(ModulesStrings.loadedToast, validated.manifest.name, folder.toString()))
}
