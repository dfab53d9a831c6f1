/*
 * Backs a server plan screen by loading the account's owned plans through a Loader and offering
 * two suspend actions against the billing API for the server given at construction. change relies
 * on actionWithApiMessage to build its result, while expand checks the amounts itself, wraps the
 * call in attempt and maps the outcome to an ActionResult with fixed localized texts.
 */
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

/** Екран «Тариф сервера»: поточні плани сервера + зміна тарифу/додаткових ресурсів. */
class ServerPlanViewModel(
    private val api: BillingApi,
    private val serverId: Long,
    scope: CoroutineScope,
) {
    /**
     * api.ownedPlans() takes no serverId, so this list is not narrowed to this server here.
     */
    val owned: Loader<List<OwnedPlan>> = Loader(scope) { api.ownedPlans() }

    /** Зміна основного тарифу на сервері. Повертає результат дії з повідомленням API. */
    suspend fun change(target: String, slug: String?): ActionResult =
        actionWithApiMessage { api.changePlan(serverId, target, slug) }

    /** Придбання додаткових RAM/CPU/диска; порожній або від'ємний запит нічого не робить. */
    suspend fun expand(ramMb: Int, cpuPercent: Int, storageMb: Int): ActionResult {
        // Returns Done with no message and skips the API: (512, 0, 0) goes on, while (0, 0, 0) and
        // (512, -1, 0) stop here.
        if (ramMb < 0 || cpuPercent < 0 || storageMb < 0 || ramMb + cpuPercent + storageMb == 0) return ActionResult.Done(null)
        // The last three arguments are always zero.
        return when (val r = attempt { api.expandPlan(serverId, ramMb, cpuPercent, storageMb, 0, 0, 0) }) {
            is Attempt.Ok -> if (r.value == Purchase.NeedsBalance) {
                // Even a successful call is reported as an error when it returns
                // Purchase.NeedsBalance, and every other result counts as done.
                ActionResult.Error(UserFacingException(UiText.of(CloudBillingStrings.notEnoughBalance)))
            } else ActionResult.Done(UiText.of(CloudBillingStrings.expandDone))
            is Attempt.Failed -> ActionResult.Error(r.error)
        }
    }
}
