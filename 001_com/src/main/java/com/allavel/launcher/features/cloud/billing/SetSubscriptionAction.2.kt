package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.api.Subscription
import com.allavel.launcher.features.cloud.ui.ActionResult

/** Calls [BillingViewModel.setSubscription] for [s] with the flag set to true. */
internal suspend fun setSubscriptionAction(vm: BillingViewModel, s: Subscription): ActionResult =
  vm.setSubscription(s, true)
