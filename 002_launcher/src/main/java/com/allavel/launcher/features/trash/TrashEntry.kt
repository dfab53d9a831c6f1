package com.allavel.launcher.features.trash

import com.allavel.launcher.core.storage.TrashedItem
import com.allavel.launcher.instances.Instance

/** Entrée de la corbeille : élément, titre, instance liée, restaurabilité et taille. */
internal data class TrashEntry(
    val item: TrashedItem,
    val title: String,
    /** Instance liée à l'élément, ou null. */
    val instance: Instance?,
    val restorable: Boolean,
    val bytes: Long,
)
