package com.allavel.launcher.features.ratings

import com.allavel.launcher.core.AppServices

/** Instances that make the target installed, via [RatingsRules], reading the
 * content store's cached snapshots and scanning an instance only when none is
 * cached (a failed scan counts as no files). */
private suspend fun installedCopies(services: AppServices, target: RatingTarget): List<InstalledCopy> =
    RatingsRules.installedCopies(target, services.instances.state.value.instances) { instance ->
        (services.content.snapshots.value[instance.id]
            ?: runCatching { services.content.scan(instance.id) }.getOrNull())?.files.orEmpty()
    }
