package com.allavel.launcher.content

/**
 * Scan de l'instance avec les options par défaut.
 */
internal fun InstanceContent.crossIdentifyScan(instanceId: String): ContentSnapshot =
    scan(instanceId)
