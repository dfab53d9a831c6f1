/*
 * Drives an order screen: Loader instances fetch plans, owned plans, account, eggs and regions,
 * while two state flows publish the current discount preview and the last created server. buy
 * prices wallet purchases from the discount flow, snapshots owned plan ids, then either hands a
 * payment URL to StripeHandoff or reloads owned plans and account itself. create chooses a billing
 * mode from its arguments and, on success, publishes the server and reloads owned plans. The
 * discount flow keeps its last value until previewDiscount or clearDiscount changes it, and buy
 * reads whatever is there.
 */
package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.CloudBillingStrings
import com.allavel.launcher.features.cloud.api.AiQuote
import com.allavel.launcher.features.cloud.api.BillingApi
import com.allavel.launcher.features.cloud.api.DiscountPreview
import com.allavel.launcher.features.cloud.api.Egg
import com.allavel.launcher.features.cloud.api.Estimate
import com.allavel.launcher.features.cloud.api.OwnedPlan
import com.allavel.launcher.features.cloud.api.Purchase
import com.allavel.launcher.features.cloud.api.ServerLook
import com.allavel.launcher.features.cloud.api.ServerSummary
import com.allavel.launcher.features.cloud.api.StartupApi
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Attempt
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.features.cloud.ui.attempt
import com.allavel.launcher.features.cloud.ui.toAction
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the order screen's state: catalogues, discount preview,
 * checkout and server creation.
 */
class OrderViewModel(
    private val api: BillingApi,
    private val startup: StartupApi,
    scope: CoroutineScope,
    val stripe: StripeHandoff,
) {

    /**
     * buy and create call load() on owned and account to refresh them after a purchase or
     * deployment.
     */
    val plans = Loader(scope) { api.plans() }
    val owned = Loader(scope) { api.ownedPlans() }
    val account = Loader(scope) { api.account() }
    /** Minecraft eggs, plus eggs without a category. */
    val eggs = Loader(scope) {
        // The match ignores case, so "minecraft" and "MINECRAFT" pass too, and eggs whose category
        // is null are kept.
        startup.eggs().filter { it.category.equals("Minecraft", true) || it.category == null }
    }
    val regions = Loader(scope) { api.stock(null, true) }

    /**
     * Null means no preview; buy uses netCents only when the preview is ok.
     */
    private val _discount = MutableStateFlow<DiscountPreview?>(null)
    val discount: StateFlow<DiscountPreview?> = _discount.asStateFlow()

    private val _created = MutableStateFlow<ServerSummary?>(null)
    /** Set after a successful [create]; carries the new server. */
    val created: StateFlow<ServerSummary?> = _created.asStateFlow()

    /** Price in cents for a purchasable item (a missing custom price counts as 0). */
    fun priceCents(item: OrderItem): Long = when (item) {
        is OrderItem.CatalogPlan -> item.plan.effectiveCents.toLong()
        is OrderItem.CustomPlan -> ((item.monthlyUsd ?: 0.0) * 100).toLong()
    }

    /**
     * A blank code clears the preview without calling the API; otherwise the gross sent is
     * priceCents(item), e.g. a custom plan at 12.5 USD sends 1250. The API call runs before the
     * assignment, so if it throws the previous preview stays in place.
     */
    suspend fun previewDiscount(code: String, item: OrderItem): ActionResult = action {
        _discount.value =
            if (code.isBlank()) null
            else api.previewDiscount(code, custom = item is OrderItem.CustomPlan, grossCents = priceCents(item))
    }

    fun clearDiscount() {
        _discount.value = null
    }

    /**
     * Buys a plan. Snapshots the owned-plan ids first so a Stripe
     * return can be matched against them (see [StripeHandoff]).
     */
    suspend fun buy(
        item: OrderItem,
        withBalance: Boolean,
        code: String?,
        eggSlug: String = "paper",
        targetServerId: Long? = null,
    ): ActionResult {
        // Client-side affordability check for wallet purchases. The
        // price is net of any applied discount when available.
        if (withBalance) {
            // If the account fetch fails the balance is null and the local check is skipped,
            // leaving the server's NeedsBalance answer to catch it.
            val balance = runCatching { api.account().balanceCents }.getOrNull()
            // Example: gross 1000 with an ok preview of net 800 and balance 900 passes; with no ok
            // preview, 1000 exceeds 900 and the purchase stops here.
            val price = (_discount.value?.takeIf { it.ok }?.netCents)
                ?: priceCents(item)
            if (balance != null && balance < price) {
                return ActionResult.Error(UserFacingException(UiText.of(CloudBillingStrings.notEnoughBalance)))
            }
        }
        // If listing owned plans fails the baseline is empty, so the changed check below reports
        // true as soon as read returns any plan.
        val before = runCatching { api.ownedPlans().map { it.id }.toSet() }.getOrDefault(emptySet())

        // attempt turns the call into Attempt.Ok or Attempt.Failed instead of throwing, which the
        // when below relies on.
        val purchase = attempt {
            when (item) {
                is OrderItem.CatalogPlan ->
                    api.buyPlan(item.plan, withBalance, code, eggSlug, targetServerId)
                is OrderItem.CustomPlan -> api.customPlan(
                    ramMb = item.ramMb,
                    cpuPercent = item.cpuPercent,
                    storageMb = item.storageMb,
                    backups = item.backups,
                    allocations = item.allocations,
                    withCredits = withBalance,
                    discountCode = code,
                    targetServerId = targetServerId,
                )
            }
        }
        when (purchase) {
            is Attempt.Failed -> return ActionResult.Error(purchase.error)
            is Attempt.Ok -> when (val p = purchase.value) {
                is Purchase.Stripe -> {
                    // Returns right away with an opening message; the owned and account reloads
                    // happen later, only when onReceived fires.
                    stripe.start(
                        url = p.url,
                        baseline = before,
                        read = { api.ownedPlans().map { it.id }.toSet() },
                        // Payment landed when the owned set contains something new.
                        changed = { prev, now -> now.minus(prev).isNotEmpty() },
                        onReceived = { owned.load(); account.load() },
                    )
                    return ActionResult.Done(UiText.of(CloudBillingStrings.openingStripe))
                }
                is Purchase.Done -> {
                    // Wallet or zero-cost purchases complete at once, so both loaders are
                    // refreshed here before the success message.
                    owned.load()
                    account.load()
                }
                // The server's own balance refusal maps to the same message as the local check.
                Purchase.NeedsBalance -> return ActionResult.Error(UserFacingException(UiText.of(CloudBillingStrings.notEnoughBalance)))
            }
        }
        // Catalog plans name the plan in the message; custom plans get the generic
        // payment-received text.
        val msg = (item as? OrderItem.CatalogPlan)?.let { UiText.of(CloudBillingStrings.bought, it.plan.name) }
            ?: UiText.of(CloudBillingStrings.paymentReceived)
        return ActionResult.Done(msg)
    }

    /**
     * Deploys the chosen [slot], a per-minute server sized by [flex],
     * or otherwise a quota server, into [region].
     */
    suspend fun create(
        name: String,
        egg: Egg,
        region: String?,
        slot: OwnedPlan?,
        flex: Triple<Int, Int, Int>?,
        subdomain: String?,
    ): ActionResult {
        // A blank name fails before any API call, using the server-name text as the error.
        if (name.isBlank()) return ActionResult.Error(UserFacingException(UiText.of(CloudBillingStrings.serverName)))
        val r = attempt {
            // A slot takes precedence over flex; flex is used only when slot is null, and the
            // quota size applies only when both are null.
            when {
                slot != null -> api.createServer(
                    name, egg.id, region,
                    "plan", slot.slug,
                    slot.ramMb, slot.cpuPercent, slot.storageMb,
                    subdomain,
                )
                // The Triple is read as ram MB, CPU percent and storage MB, matching the
                // positional order used for the slot.
                flex != null -> api.createServer(
                    name, egg.id, region,
                    "per_minute", null,
                    flex.first, flex.second, flex.third,
                    subdomain,
                )
                // No slot and no flex size: quota server with fixed resources.
                else -> api.createServer(
                    name, egg.id, region,
                    "quota", null,
                    3584, 200, 5120,
                    subdomain,
                )
            }
        }
        // created and the owned reload change only on success; a failure leaves the previous
        // created value.
        if (r is Attempt.Ok) {
            _created.value = r.value
            owned.load()
        }
        // A QUEUED server gets the queued message, any other look the created message, both naming
        // the server.
        return r.toAction { s ->
            if (s.look == ServerLook.QUEUED) UiText.of(CloudBillingStrings.queued, s.name)
            else UiText.of(CloudBillingStrings.created, s.name)
        }
    }

    /** AI sizing. */
    suspend fun aiQuote(players: Int, modded: Boolean, notes: String): AiQuote =
        api.aiQuote(game = "minecraft", players = players, modded = modded, budgetCents = null, notes = notes)

    /** Flex price preview for the builder. */
    suspend fun estimate(ramMb: Int, cpuPercent: Int, storageMb: Int): Estimate? =
        runCatching { api.estimate(ramMb, cpuPercent, storageMb) }.getOrNull()

}
