/*
 * Sends c to topUp as given, without the scaling by 100.
 */
package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.ui.ActionResult

internal suspend fun topUpFixedAction(vm: BillingViewModel, c: Int): ActionResult = vm.topUp(c)
