/*
 * Turns the typed text into a top-up amount for the view model.
 */
package com.allavel.launcher.features.cloud.billing

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.cloud.ui.ActionResult

/**
 * Input "25" sends 2500; empty or non-numeric text sends 0.
 */
internal suspend fun topUpCustomAction(vm: BillingViewModel, custom: MutableState<String>): ActionResult =
    vm.topUp((custom.value.toIntOrNull() ?: 0) * 100)
