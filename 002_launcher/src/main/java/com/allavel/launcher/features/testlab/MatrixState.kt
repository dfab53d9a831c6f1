/*
 * Holds one instance's matrix run over its targets: rows gathered so far, the current target
 * index, its launch status, and an error or done flag.
 */
package com.allavel.launcher.features.testlab

import com.allavel.launcher.features.testlab.matrix.MatrixRow
import com.allavel.launcher.features.testlab.matrix.MatrixTarget
import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.i18n.UiText

/** UI-состояние прогона матрицы по целям. */
data class MatrixState(
    val instanceId: String,
    val targets: List<MatrixTarget>,
    val rows: List<MatrixRow> = emptyList(),
    val current: Int? = null,
    val status: TestLaunchStatus? = null,
    val error: UiText? = null,
    val done: Boolean = false,
) {
    /**
     * An error stops the run even if done is false, and a freshly built state counts as running.
     */
    val running: Boolean get() = !done && error == null
}
