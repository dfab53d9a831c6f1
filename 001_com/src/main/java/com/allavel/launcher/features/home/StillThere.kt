package com.allavel.launcher.features.home

import com.allavel.launcher.instances.Instance

/**
 * Проверяет, что запомненное место ещё существует; при ошибке — false.
 */
private fun isStillThere(
    places: LastPlaces,
    instance: Instance,
    entry: LastPlaceEntry,
): Boolean = runCatching { places.stillThere(instance.id, entry) }.getOrDefault(false)
