package com.allavel.launcher.features.modtools.check

import androidx.compose.runtime.ProduceStateScope

/**
 * Resolve one dependency card's install offer. A throw becomes a failed
 * [Result] instead of propagating.
 */
internal suspend fun ProduceStateScope<Result<DependencyOffer>>.produceOffer(
    offerFor: suspend (ModFix.InstallDependency) -> DependencyOffer,
    fix: ModFix.InstallDependency,
) {
    // Any throw from offerFor is stored as a failed Result for the card to show.
    value = runCatching { offerFor(fix) }
}
