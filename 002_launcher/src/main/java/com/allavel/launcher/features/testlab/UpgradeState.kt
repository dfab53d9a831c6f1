package com.allavel.launcher.features.testlab

import com.allavel.launcher.features.testlab.upgrade.UpgradeResult
import com.allavel.launcher.features.testlab.upgrade.UpgradeStage
import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.i18n.UiText

/** State of one upgrade, with its optional test run. */
data class UpgradeState(
    val sourceId: String,
    val target: String,
    val stage: UpgradeStage? = null,
    val result: UpgradeResult? = null,
    val error: UiText? = null,
    val testing: Boolean = false,
    val test: TestOutcome? = null,
)
