package com.allavel.launcher.features.perf

import com.allavel.launcher.game.loaders.LoaderType

/**
 * Datos del equipo y del entorno que usa el modelo de memoria para recomendar.
 *
 *  - [physicalMb]: RAM física del equipo, en MB.
 *  - [modCount] + [loader]: cantidad de mods y loader de la instalación.
 *  - [minecraftVersion]: versión de Minecraft de la instalación.
 *  - [javaMajor]: versión mayor del Java activo.
 *  - [shaders]: si hay shaders puestos.
 */
data class MemoryInput(
    val physicalMb: Long?,
    val modCount: Int,
    val loader: LoaderType,
    val minecraftVersion: String,
    /** Major de Java (8 → Java 8, 17 → Java 17). Null si no se conoce. */
    val javaMajor: Int?,
    /** Hay un pack de shaders activo. */
    val shaders: Boolean,
)
