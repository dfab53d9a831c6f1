/*
 * Applies the chosen subscription through setSubscription and returns its result, always passing
 * false as the second argument.
 */
package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.api.Subscription
import com.allavel.launcher.features.cloud.ui.ActionResult

internal suspend fun setSubscriptionAction(vm: BillingViewModel, s: Subscription): ActionResult =
    vm.setSubscription(s, false)
