package com.allavel.launcher.features.modtools.search

import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.instances.Instance

/** La consulta activa de la búsqueda unificada (texto + tipo + orden + instancia objetivo). */
data class UnifiedQuery(
    val text: String = "",
    val type: ProjectType = ProjectType.MOD,
    val sort: UnifiedSort = UnifiedSort.RELEVANCE,
    val target: Instance? = null,
)
