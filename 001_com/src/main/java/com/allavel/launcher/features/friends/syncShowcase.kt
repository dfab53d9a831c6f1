package com.allavel.launcher.features.friends

import com.allavel.launcher.core.AppServices

suspend fun syncShowcase(services: AppServices) {
    // Runs the same sync as syncShowcaseAndNotify, but ignores its result and shows no saved
    // notice.
    Showcase.sync(services, report = true)
}
