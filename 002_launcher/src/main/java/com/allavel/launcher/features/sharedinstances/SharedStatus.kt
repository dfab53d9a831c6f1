package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.i18n.UiText

/** L'état d'une instance partagée. */
sealed interface SharedStatus {
    /** État pas encore déterminé. */
    data object Unknown : SharedStatus

    /** L'instance appartient à l'utilisateur ; [unpublished] = ce qui n'est pas encore publié. */
    data class Owner(val summary: SharedSummary?, val unpublished: SharedRules.Diff?, val leftOut: List<String> = emptyList()) : SharedStatus

    /** L'instance est à jour à la version [version]. */
    data class UpToDate(val version: Int) : SharedStatus

    /** Une version plus récente existe ; [diff] = ce qui change. */
    data class UpdateAvailable(val latest: SharedVersion, val diff: SharedRules.Diff) : SharedStatus

    /** L'instance partagée a pris fin ; [why] en donne la raison. */
    data class Ended(val why: SharedEnd) : SharedStatus

    /**
     * Getting the status failed. [text] holds the message to show, as the same UiText type that
     * UserFacingException carries, so no plain string is stored here.
     */
    data class Failed(val text: UiText) : SharedStatus
}
