package com.allavel.launcher.features.trash

import com.allavel.launcher.core.storage.TrashedItem
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/** Entrée de la corbeille : élément, titre, instance liée, restaurabilité et taille. */
data class TrashEntry(
    val item: TrashedItem,
    val title: String,
    /** Instance liée à l'élément, ou null. */
    val instance: Instance?,
    val restorable: Boolean,
    val bytes: Long,
) {
    val deletedAt: Long get() = item.deletedAt
    val categoryLabel: UiText get() = TrashStrings.kind(item.category)
}
