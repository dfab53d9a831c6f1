package com.allavel.launcher.features.discover.languages

/** Lo que se sabe de los idiomas de un modpack. */
sealed interface PackLanguageState {

    /** Comprobacion en curso, con el progreso si se conoce. */
    data class Checking(val progress: LanguageProgress?) : PackLanguageState

    /** Datos de idiomas disponibles. */
    data class Ready(val data: PackLanguagesDto) : PackLanguageState

    /** No hay datos de idioma, con el motivo si se conoce. */
    data class Unavailable(val reason: String?) : PackLanguageState

    /** Ya no hay nada mas que esperar. */
    val final: Boolean get() = this !is Checking
}
