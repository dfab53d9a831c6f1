package com.allavel.launcher.features.modules

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modules.runtime.PackageValidator
import java.nio.file.Path

/** Valida la carpeta a cargar. */
internal suspend fun validateLoadFolder(services: AppServices, folder: Path): PackageValidator.ValidatedPackage =
    services.modules.validateUnpacked(folder)
