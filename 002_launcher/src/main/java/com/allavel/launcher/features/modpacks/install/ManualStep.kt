package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.i18n.Tr

/**
 * L'étape manuelle prête à l'exécution : les fichiers, la demande adressée à l'utilisateur
 * et les wordings qu'elle affiche.
 */
class ManualStep(
    val files: List<ManualFile>,
    val ask: suspend () -> ManualResolution,
    val missingRequired: Tr,
    val missingSha1: Tr,
    val mismatch: Tr,
)
