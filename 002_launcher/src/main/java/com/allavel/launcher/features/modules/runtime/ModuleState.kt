package com.allavel.launcher.features.modules.runtime

/**
 * Où le module en est de son cycle de vie. Un échec d'activation finit en [Errored] avec
 * un CODE machine.
 */
sealed interface ModuleState {
    /** Activable, jamais lancé, ou proprement désactivé. */
    data object Disabled : ModuleState

    /** activate() en cours. */
    data object Starting : ModuleState

    /** Vivant. */
    data object Active : ModuleState

    /**
     * Échec : la raison est un code machine.
     *
     * @param message le détail de l'échec.
     * @param stack la pile de l'erreur, si connue.
     * @param autoDisabled le module a été basculé à disabled.
     */
    data class Errored(
        val code: String,
        val message: String,
        val stack: String?,
        val autoDisabled: Boolean = false,
    ) : ModuleState
}
