package com.allavel.launcher.features.cloud.billing

import androidx.compose.runtime.MutableState

import com.allavel.launcher.features.cloud.ui.ActionResult

/** Previews a discount code's effect on [item], writing any rejection (or null) into [errorState]. */
internal suspend fun previewDiscountAction(
  vm: OrderViewModel,
  codeState: MutableState<String>,
  item: OrderItem,
  errorState: MutableState<Throwable?>,
) {
  // A successful preview passes null below, clearing any earlier rejection; only an Error result
  // sets one.
  val r = vm.previewDiscount(codeState.value, item)
  errorState.value = (r as? ActionResult.Error)?.error
}
