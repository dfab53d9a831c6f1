package com.allavel.launcher.features.telemetry

import com.allavel.launcher.core.AppServices

/** Экземпляр [UsageTelemetry], получаемый через `feature` у [AppServices]. */
val AppServices.usage: UsageTelemetry get() = feature(UsageTelemetry::class) { UsageTelemetry.create(this) }
