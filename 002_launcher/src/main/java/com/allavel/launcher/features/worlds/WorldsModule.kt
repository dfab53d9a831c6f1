package com.allavel.launcher.features.worlds

import com.allavel.launcher.core.AppServices

/** Accesso tipizzato al modulo dei mondi. */
internal val AppServices.worlds: WorldsModule get() = feature(WorldsModule::class) { WorldsModule(this) }
