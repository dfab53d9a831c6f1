/*
 * Models the upgrade check's progress: idle, running with a finished-of-total count, done with its
 * UpgradeCheck, or failed with a message.
 */
package com.allavel.launcher.features.testlab.upgrade

import com.allavel.launcher.i18n.UiText

sealed interface CheckState {
    data object Idle : CheckState

    /** Check in progress: [done] of [total] finished. */
    data class Running(val done: Int, val total: Int) : CheckState

    data class Done(val check: UpgradeCheck) : CheckState
    data class Failed(val error: UiText) : CheckState
}
