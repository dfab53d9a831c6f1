package com.allavel.launcher.features.testlab.matrix

import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.game.launch.TestLaunchStep
import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import java.util.concurrent.CancellationException

/**
 * Matrice de test : chaque combinaison cible (version + loader) est préparée
 * par [MatrixEnvironment] en copie throwaway, lancée par [TestLaunchStep],
 * puis la copie est détruite juste après son test.
 */
class PackTestMatrix(
    private val env: MatrixEnvironment,
    private val step: TestLaunchStep,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * Teste les [targets] une à une. [onProgress] reçoit (index courant,
     * target, statut GPS live) ; [onRow] reçoit chaque ligne finie pour un
     * affichage progressif. Une cible impossible/en échec ne casse pas la
     * suite. Annulable : l'[CancellationException] remonte APRÈS le nettoyage
     * de la cible en cours.
     */
    suspend fun run(
        source: Instance,
        targets: List<MatrixTarget>,
        onProgress: (index: Int, target: MatrixTarget, status: TestLaunchStatus?) -> Unit = { _, _, _ -> },
        onRow: (MatrixRow) -> Unit = {},
    ): List<MatrixRow> {
        val rows = mutableListOf<MatrixRow>()
        targets.forEachIndexed { i, target ->
            onProgress(i, target, null)
            // Taken before prepare, so durationMs includes preparation time but not the discard in
            // the finally block.
            val started = clock()
            try {
                val porté = env.prepare(source, target)
                // Null means no loader exists for this combination. No copy was created, so there
                // is nothing to discard and no duration is recorded.
                if (porté == null) {
                    rows += MatrixRow(
                        target = target,
                        verdict = MatrixVerdict.NO_LOADER,
                    )
                } else {
                    // Nested try so the copy is discarded even when the test throws. That
                    // exception then reaches the outer catch and becomes a NOT_TESTED row.
                    try {
                        val outcome = step.test(porté.instance, onStatus = { onProgress(i, target, it) })
                        rows += MatrixRow(
                            target = target,
                            verdict = verdictOf(outcome),
                            loaderVersion = porté.loaderVersion,
                            installed = porté.installed,
                            leftOut = porté.leftOut,
                            outcome = outcome,
                            error = (outcome as? TestOutcome.Failed)?.error,
                            durationMs = clock() - started,
                        )
                    } finally {
                        // Après le test ET sur annulation : jamais de copie
                        // throwaway laissée derrière.
                        env.discard(porté.instance.id)
                    }
                }
            } catch (e: CancellationException) {
                // CancellationException is also an Exception. Rethrowing it here keeps the catch
                // below from turning a cancellation into a NOT_TESTED row and moving on to the
                // next target.
                throw e
            } catch (e: Exception) {
                // Échec (préparation, test…) : ligne "non testée"
                // explicative, la suite de la matrice continue.
                rows += MatrixRow(
                    target = target,
                    verdict = MatrixVerdict.NOT_TESTED,
                    error = e.toUiText(),
                    durationMs = clock() - started,
                )
            }
            // Every path through the try adds exactly one row, so last() is always this target's
            // row.
            onRow(rows.last())
        }
        return rows
    }

    companion object {
        /** Nombre maximal de cibles. */
        const val MAX_TARGETS = 12

        /**
         * Les cibles d'exploration : chaque version distincte × chaque loader
         * distinct, triées par ordre décroissant selon l'instance de départ.
         */
        fun targets(
            instance: Instance,
            versions: List<String>,
            loaders: List<LoaderType>,
        ): List<MatrixTarget> {
            val all = versions.distinct().flatMap { version ->
                loaders.distinct().map { loader -> MatrixTarget(version, loader) }
            }
            // Booleans sort with true above false, so targets whose loader matches the source
            // instance come first. The sort is stable, so version order is kept within each group.
            // Example: versions [1.20, 1.21], loaders [FORGE, FABRIC], instance on FABRIC gives
            // (1.20, FABRIC), (1.21, FABRIC), (1.20, FORGE), (1.21, FORGE).
            return all.sortedByDescending { target -> target.loader == instance.loader }
        }

        /**
         * Résultat du GPS → verdict pour l'affichage.
         */
        fun verdictOf(outcome: TestOutcome): MatrixVerdict = when (outcome) {
            is TestOutcome.Reached -> MatrixVerdict.PASSED
            is TestOutcome.Crashed -> MatrixVerdict.CRASHED
            is TestOutcome.Timeout -> MatrixVerdict.TIMED_OUT
            is TestOutcome.Failed -> MatrixVerdict.NOT_TESTED
        }

        /**
         * Rapport Markdown partageable, dans la langue demandée.
         */
        fun markdown(name: String, rows: List<MatrixRow>, language: Language): String = buildString {
            append("## ${TestMatrixStrings.reportTitle.resolve(language, name)}").append('\n')
            append('\n')
            append(
                "| ${TestMatrixStrings.target.resolve(language)} " +
                    "| ${TestMatrixStrings.result.resolve(language)} " +
                    "| ${TestMatrixStrings.leftOutColumn.resolve(language)} |",
            ).append('\n')
            append("|---|---|---|").append('\n')
            rows.forEach { row ->
                val target = "${row.target.label}${row.loaderVersion?.takeIf { it.isNotEmpty() }?.let { " ($it)" }.orEmpty()}"
                append("| $target | ${verdictText(row, language)} | ${row.leftOut} |").append('\n')
            }
        }

        /**
         * The when has no else branch, so adding a verdict requires adding its text here.
         */
        fun verdictText(r: MatrixRow, language: Language): String = when (r.verdict) {
            MatrixVerdict.PASSED -> TestMatrixStrings.passed.resolve(language)
            MatrixVerdict.CRASHED -> TestMatrixStrings.crashed.resolve(language)
            MatrixVerdict.TIMED_OUT -> TestMatrixStrings.timedOut.resolve(language)
            MatrixVerdict.NOT_TESTED -> TestMatrixStrings.notTested.resolve(language)
            MatrixVerdict.NO_LOADER -> TestMatrixStrings.noLoader.resolve(
                language,
                r.target.loader.displayName,
                r.target.minecraft,
            )
        }
    }
}
