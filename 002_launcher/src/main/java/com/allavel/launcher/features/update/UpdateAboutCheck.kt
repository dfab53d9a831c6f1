package com.allavel.launcher.features.update

import com.allavel.launcher.core.AppServices

/** Chequeo manual de actualizaciones ("Buscar actualizaciones" en Acerca de). */
internal class UpdateAboutCheck(private val services: AppServices) {
    suspend operator fun invoke() {
        // manual = true marks this check as started by the user.
        services.updates.check(manual = true)
    }
}
