package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modules.runtime.PackageValidator
import java.nio.file.Path

/**
 * Carga el paquete validado desde la carpeta generada por la plantilla,
 * usando el manifest validado.
 */
internal suspend fun loadFromTemplateFolder(
    services: AppServices,
    folder: Path,
    pkg: PackageValidator.ValidatedPackage,
) {
    // Unlike loadUnpackedAndNotify, no toast is shown; the manifest comes from prior validation.
    services.modules.loadUnpacked(folder, pkg.manifest)
}
