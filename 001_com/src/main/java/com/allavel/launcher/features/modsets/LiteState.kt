package com.allavel.launcher.features.modsets

import com.allavel.launcher.instances.Instance

/**
 * Unlike litePlan, a failure here is not caught and reaches the caller.
 */
private fun liteState(lite: LiteMode, instance: Instance) = lite.state(instance.id)
