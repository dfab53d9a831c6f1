package com.allavel.launcher.features.discover.languages

import com.allavel.launcher.core.AppServices

/**
 * Shared [PackLanguagesService], registered as an AppServices feature.
 */
val AppServices.packLanguages: PackLanguagesService
    get() = feature(PackLanguagesService::class) {
        // Client points at the allavelApi endpoint; the service runs on the shared app scope.
        PackLanguagesService(PackLanguagesClient(http, endpoints.allavelApi), scope)
    }
