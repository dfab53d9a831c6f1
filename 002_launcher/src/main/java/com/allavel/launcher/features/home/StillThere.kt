package com.allavel.launcher.features.home

import com.allavel.launcher.instances.Instance

/**
 * Whether [entry] is still present in [instance]. Never throws: any failure while checking
 * counts as "not there".
 */
internal fun isStillThere(
    places: LastPlaces,
    instance: Instance,
    entry: LastPlaceEntry,
): Boolean =
    runCatching { places.stillThere(instance.id, entry) }.getOrDefault(false)
