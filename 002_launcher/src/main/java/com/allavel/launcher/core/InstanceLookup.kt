package com.allavel.launcher.core

import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager

/** Looks up one instance by id. */
@Suppress("FunctionName")
internal fun InstanceLookup(receiver: InstanceManager): (String) -> Instance? = { receiver.get(it) }
