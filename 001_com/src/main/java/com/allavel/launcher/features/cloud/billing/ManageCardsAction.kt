/*
 * Delegates to the view model's manageCards and returns its ActionResult unchanged.
 */
package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.ui.ActionResult

internal suspend fun manageCardsAction(vm: BillingViewModel): ActionResult = vm.manageCards()
