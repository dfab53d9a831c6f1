package com.allavel.launcher.instances

import kotlinx.serialization.Serializable

/** Contêiner serializado das instâncias. */
@Serializable
data class InstancesFile(
    val version: Int = 1,
    val folders: List<InstanceFolder> = emptyList(),
    val instances: List<Instance> = emptyList(),
    // Os defaults permitem ler arquivos sem estes campos.
    val tags: List<InstanceTag> = emptyList(),
    // Ordem manual da biblioteca de jogos: ids na ordem desejada.
    val order: List<String> = emptyList(),
)
