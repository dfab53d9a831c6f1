package com.allavel.launcher.features.modtools.check

import androidx.compose.runtime.ProduceStateScope

/** Cherche l'offre de téléchargement attachée à la fix, capture Result. */
internal suspend fun ProduceStateScope<Result<DependencyOffer?>>.produceOffer(
    offerFor: suspend (ModFix.InstallDependency) -> DependencyOffer?,
    fix: ModFix,
) {
    // Any other fix type fails the cast, which is captured as a failed Result.
    value = runCatching { offerFor(fix as ModFix.InstallDependency) }
}
