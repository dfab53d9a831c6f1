package com.allavel.launcher.features.perf

/** Alerta sobre el valor de memoria que el usuario eligió. */
enum class MemoryWarning {
    /** Más de lo que el equipo tiene físicamente. */
    TOO_MUCH_FOR_PC,

    /** Bastante por encima de lo necesario. */
    FAR_ABOVE_NEED,

    /** Por debajo de lo necesario. */
    BELOW_NEED,
}
