package com.allavel.launcher.instances

import kotlinx.serialization.Serializable

/**
 * Serializable contents of the instances file.
 */
@Serializable
data class InstancesFile(
    val version: Int = 1,
    val folders: List<InstanceFolder> = emptyList(),
    val instances: List<Instance> = emptyList(),
    val tags: List<InstanceTag> = emptyList(),
    val order: List<String> = emptyList()
)
typealias InstancesSnapshot = InstancesFile
