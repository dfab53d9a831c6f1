/*
 * Serializable pair of a mod id and an integer relation type.
 */
package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

@Serializable
data class CfDependency(val modId: Int, val relationType: Int)
