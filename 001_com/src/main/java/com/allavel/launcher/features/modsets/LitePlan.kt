package com.allavel.launcher.features.modsets

import com.allavel.launcher.instances.Instance

/** The current Lite-mode plan, or null when computing it fails. */
private fun litePlan(lite: LiteMode, instance: Instance) = runCatching { lite.preview(instance.id) }.getOrNull()
