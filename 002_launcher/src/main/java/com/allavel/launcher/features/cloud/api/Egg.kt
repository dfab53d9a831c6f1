package com.allavel.launcher.features.cloud.api

/** Un *egg* (template logiciel) : nom, catégorie et variables; [slug] optionnel. */
data class Egg(
    val id: Int,
    val name: String,
    val category: String?,
    val variables: List<EggVariable>,
    val slug: String? = null,
)
