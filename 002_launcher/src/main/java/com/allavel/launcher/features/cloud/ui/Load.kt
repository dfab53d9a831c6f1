package com.allavel.launcher.features.cloud.ui

/** Estado de carga: [Loading], [Ready] com o valor ou [Failed] com o erro. */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    data class Ready<T>(val value: T) : Load<T>
    data class Failed(val error: Throwable) : Load<Nothing>

    /**
     * Null for Loading and Failed, and also when Ready holds null.
     */
    val valueOrNull: T? get() = (this as? Ready)?.value
}
