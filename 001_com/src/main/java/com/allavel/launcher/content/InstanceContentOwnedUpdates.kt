package com.allavel.launcher.content

import com.allavel.launcher.instances.Instance

/**
 * Mises à jour des fichiers de l'instance appartenant à [source] (selon [owns]).
 * Liste vide sans appel à la source si aucun fichier ne lui appartient.
 */
suspend fun InstanceContent.ownedUpdates(
    files: List<ContentFile>,
    source: ContentSource,
    instance: Instance,
): List<ContentUpdate> {
    val ours = files.filter { owns(source, it) }
    // When nothing is owned, the source is never called and an empty list is returned.
    return if (ours.isEmpty()) emptyList() else source.updates(instance, ours)
}
