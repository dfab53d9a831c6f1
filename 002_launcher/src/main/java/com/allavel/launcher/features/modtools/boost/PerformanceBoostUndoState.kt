package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.instances.Instance

/** The recorded Allavel Performance state of [instance], or null if there is none. */
internal fun PerformanceBoost.readBoostState(instance: Instance): AppliedSet? = services.perfSetState.read(instance.id)
