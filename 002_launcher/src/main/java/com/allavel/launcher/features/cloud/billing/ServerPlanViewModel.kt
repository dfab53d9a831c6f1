package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.CloudBillingStrings
import com.allavel.launcher.features.cloud.api.BillingApi
import com.allavel.launcher.features.cloud.api.OwnedPlan
import com.allavel.launcher.features.cloud.api.Purchase
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Attempt
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.actionWithApiMessage
import com.allavel.launcher.features.cloud.ui.attempt
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

import kotlinx.coroutines.CoroutineScope

/**
 * Plan actions for one server: reads the owned plans and runs change/expand.
 */
class ServerPlanViewModel(
    private val api: BillingApi,
    private val serverId: Long,
    scope: CoroutineScope,
) {

    /**
     * Lists owned plans without filtering by serverId.
     */
    val owned: Loader<List<OwnedPlan>> = Loader(scope) { api.ownedPlans() }

    suspend fun change(target: String, slug: String?): ActionResult =
        actionWithApiMessage { api.changePlan(serverId, target, slug) }

    suspend fun expand(ramMb: Int, cpuPercent: Int, storageMb: Int): ActionResult {
        // Nothing to buy: negative amounts or an empty expansion are ignored.
        if (ramMb < 0 || cpuPercent < 0 || storageMb < 0 || ramMb + cpuPercent + storageMb == 0) {
            // No API call is made and no message is shown; one negative amount skips the whole
            // request.
            return ActionResult.Done(null)
        }
        val r = attempt {
            // Only RAM, CPU and storage grow; ports, replicas and inbound quota always stay zero.
            api.expandPlan(serverId, ramMb, cpuPercent, storageMb, additionalPorts = 0, replicas = 0, inboundQuota = 0)
        }
        return when (r) {
            is Attempt.Ok ->
                if (r.value == Purchase.NeedsBalance) {
                    ActionResult.Error(UserFacingException(UiText.of(CloudBillingStrings.notEnoughBalance)))
                } else {
                    ActionResult.Done(UiText.of(CloudBillingStrings.expandDone))
                }
            is Attempt.Failed -> ActionResult.Error(r.error)
        }
    }
}
