package com.allavel.launcher.core.settings

import com.allavel.launcher.core.AppInfo

/**
 * Är en funktion påslagen? Utan fjärrflaggor gäller det lokala valet; annars tas beslutet i [RemoteFlags].
 *
 * `local` = den lokala viljan: funktionen är ingen beta, eller betan är vald.
 */
fun LauncherSettings.isEnabled(
    feature: BetaFeature,
    flags: RemoteFlagSet = RemoteFlags.current.value,
): Boolean {
    // A non-beta feature counts as wanted even when its id is absent from betaFeatures.
    val local = !feature.beta || feature.id in betaFeatures
    // With no remote flags, betaFeaturesOff is not consulted either.
    if (flags.flags.isEmpty()) return local // inga fjärrflaggor – lokalt val gäller
    // For any feature but EARLY_ACCESS this calls isEnabled once more for EARLY_ACCESS with the
    // same flags; the != check stops further recursion.
    return RemoteFlags.decide(
        set = flags,
        featureId = feature.id,
        beta = feature.beta,
        installId = installId,
        version = AppInfo.version,
        local = local,
        // Early Access valt och påslaget gäller för alla andra betor.
        earlyAccess = feature != BetaFeature.EARLY_ACCESS &&
            BetaFeature.EARLY_ACCESS.id in betaFeatures &&
            isEnabled(BetaFeature.EARLY_ACCESS, flags),
        turnedOff = feature.id in betaFeaturesOff,
    )
}

/** Är funktionen avstängd via fjärrflaggor? */
fun LauncherSettings.isKilledRemotely(
    feature: BetaFeature,
    flags: RemoteFlagSet = RemoteFlags.current.value,
): Boolean = RemoteFlags.killed(flags, feature.id, installId)

/** Slår på eller av en beta: id:t läggs i exakt den mängd det hör hemma i och tas bort ur den andra. */
fun LauncherSettings.withBeta(feature: BetaFeature, enabled: Boolean): LauncherSettings = copy(
    betaFeatures = if (enabled) betaFeatures + feature.id else betaFeatures - feature.id,
    betaFeaturesOff = if (enabled) betaFeaturesOff - feature.id else betaFeaturesOff + feature.id,
)
