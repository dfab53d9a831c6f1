package com.allavel.launcher.features.testlab.matrix

import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.i18n.UiText

/** One result row: the target, its verdict and the details of its run. */
data class MatrixRow(
    val target: MatrixTarget,
    val verdict: MatrixVerdict,
    val loaderVersion: String? = null,
    val installed: Int = 0,
    val leftOut: Int = 0,
    val outcome: TestOutcome? = null,
    val error: UiText? = null,
    val durationMs: Long = 0L,
) {
    /**
     * NOT_TESTED and NO_LOADER rows are not failures; only a crash or a timeout counts.
     */
    val failed: Boolean get() = verdict == MatrixVerdict.CRASHED || verdict == MatrixVerdict.TIMED_OUT
}
