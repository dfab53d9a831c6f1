package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.ui.ActionResult

/** Orders [item] with the chosen payment + discount [code]. */
internal suspend fun orderBuyAction(
  vm: OrderViewModel,
  item: OrderItem,
  withBalance: Boolean,
  code: String?,
): ActionResult = vm.buy(item, withBalance, code)
