/*
 * Passes the enabled flag, then t and am, to setAutoTopup; the flag is read once, when this runs.
 */
package com.allavel.launcher.features.cloud.billing

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.cloud.ui.ActionResult

internal suspend fun setAutoTopupAction(
    vm: BillingViewModel,
    t: Int,
    am: Int,
    enabled: MutableState<Boolean>,
): ActionResult = vm.setAutoTopup(enabled.value, t, am)
