package com.allavel.launcher.features.cloud.ui

/** Resultado de uma tentativa: [Ok] com o valor ou [Failed] com o erro. */
sealed interface Attempt<out T> {
    data class Ok<T>(val value: T) : Attempt<T>
    /**
     * Typed as Attempt<Nothing> so covariance lets one Failed fit any Attempt<T>.
     */
    data class Failed(val error: Throwable) : Attempt<Nothing>
}
