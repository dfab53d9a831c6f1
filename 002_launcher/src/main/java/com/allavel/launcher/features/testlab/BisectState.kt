/*
 * Holds one instance's bisect UI state: live progress, then a final report or an error, with
 * startedAt set from the wall clock at construction.
 */
package com.allavel.launcher.features.testlab

import com.allavel.launcher.features.testlab.bisect.BisectLive
import com.allavel.launcher.features.testlab.bisect.BisectReport
import com.allavel.launcher.i18n.UiText

/** UI-состояние бисекта для одного инстанса. */
data class BisectState(
    val instanceId: String,
    val live: BisectLive? = null,
    val report: BisectReport? = null,
    val error: UiText? = null,
    val startedAt: Long = System.currentTimeMillis(),
) {
    /**
     * Either report or error ends the run; live alone never does.
     */
    val running: Boolean get() = report == null && error == null
}
