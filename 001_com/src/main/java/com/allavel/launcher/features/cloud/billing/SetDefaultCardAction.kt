/*
 * Forwards the given card to the view model's setDefault and returns its ActionResult.
 */
package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.api.Card
import com.allavel.launcher.features.cloud.ui.ActionResult

internal suspend fun setDefaultCardAction(vm: BillingViewModel, c: Card): ActionResult = vm.setDefault(c)
