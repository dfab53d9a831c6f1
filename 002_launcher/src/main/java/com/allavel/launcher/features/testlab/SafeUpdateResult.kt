package com.allavel.launcher.features.testlab

import com.allavel.launcher.game.launch.TestOutcome

/**
 * Issue du flux de sécurisation.
 *  - [Applied] : mise à jour appliquée, avec le nombre de fichiers modifiés.
 *  - [Rejected] : le test n'a pas abouti.
 *  - [NotTested] : l'échec est survenu avant le test.
 *  - [Conflict] : chemins en conflit, avec l'issue du test.
 */
sealed interface SafeUpdateResult {
    /**
     * Every variant carries an outcome, including Conflict.
     */
    val outcome: TestOutcome

    data class Applied(val changed: Int, override val outcome: TestOutcome) : SafeUpdateResult
    data class Rejected(override val outcome: TestOutcome) : SafeUpdateResult
    /**
     * Typed as Failed rather than TestOutcome, so a result that ended before testing can only
     * carry a failed outcome.
     */
    data class NotTested(override val outcome: TestOutcome.Failed) : SafeUpdateResult
    data class Conflict(val paths: List<String>, override val outcome: TestOutcome) : SafeUpdateResult
}
