package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modules.runtime.PackageValidator
import java.nio.file.Path

/** Valida la carpeta de la plantilla. */
internal suspend fun validateTemplateFolder(services: AppServices, folder: Path): PackageValidator.ValidatedPackage =
    services.modules.validateUnpacked(folder)
