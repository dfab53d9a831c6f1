package com.allavel.launcher.features.modules.runtime

/**
 * Una entrada del registro. [index] es un correlativo de orden estable para la lista de la UI; [time],
 * la marca de reloj al anotarla; [stack], la pila opcional.
 */
data class ModuleLogEntry(
    val index: Long,
    val time: Long,
    val level: ModuleLogLevel,
    val message: String,
    val stack: String? = null,
)
