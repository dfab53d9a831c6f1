/*
 * Generic wrapper that decodes a payload nested under a top-level "data" key.
 */
package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

@Serializable
data class CfData<T>(val data: T)
