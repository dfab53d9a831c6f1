package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.api.Card
import com.allavel.launcher.features.cloud.ui.ActionResult

/** Removes a saved card. */
internal suspend fun removeCardAction(vm: BillingViewModel, c: Card): ActionResult =
  vm.remove(c)
