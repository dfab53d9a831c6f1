/*
 * Holds five billing loaders, each wrapping one api read, and wraps each billing change so it
 * returns an ActionResult. Top-ups and card management first read a baseline value, then pass it
 * to the Stripe handoff with a function that re-reads that value and a reload callback. Each
 * change reloads only the loaders it affects.
 */
package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.CloudBillingStrings
import com.allavel.launcher.features.cloud.api.BillingApi
import com.allavel.launcher.features.cloud.api.Card
import com.allavel.launcher.features.cloud.api.Subscription
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.features.cloud.ui.loadTogether
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.CoroutineScope

class BillingViewModel(
    private val api: BillingApi,
    scope: CoroutineScope,
    val stripe: StripeHandoff,
) {
    val account = Loader(scope) { api.account() }
    val transactions = Loader(scope) { api.transactions() }
    val invoices = Loader(scope) { api.invoices() }
    val subscriptions = Loader(scope) { api.subscriptions() }
    val cards = Loader(scope) { api.paymentMethods() }

    suspend fun loadAll() {
        loadTogether(account, transactions, invoices, subscriptions, cards)
    }

    suspend fun topUp(amountCents: Int): ActionResult {
        // Bounds are inclusive: 100 and 50000 pass, while 99 or 50001 return an error before any
        // api call.
        if (amountCents !in 100..50000) return ActionResult.Error(UserFacingException(
            com.allavel.launcher.i18n.UiText.of(CloudBillingStrings.amountRange)))
        return action(com.allavel.launcher.i18n.UiText.of(CloudBillingStrings.openingStripe)) {
            // The balance is read before the top-up URL is created, so the handoff has a baseline
            // for later balance reads.
            val before = api.account().balanceCents
            val url = api.topUp(amountCents)
            stripe.start(url, before, { api.account().balanceCents }, onReceived = { loadAll() })
        }
    }

    suspend fun manageCards(): ActionResult = action {
        // Card id lists are the baseline here, and the lambda re-reads them in the same form.
        val before = api.paymentMethods().cards.map { it.id }
        stripe.start(api.portal(), before, { api.paymentMethods().cards.map { it.id } }, onReceived = {
            cards.load(); account.load()
        })
    }

    suspend fun setAutoTopup(enabled: Boolean, thresholdCents: Int, amountCents: Int): ActionResult {
        val r = action(com.allavel.launcher.i18n.UiText.of(CloudBillingStrings.saved)) {
            api.setAutoTopup(enabled, thresholdCents, amountCents)
        }
        // This runs whatever the action returned, so settings refresh even when saving failed.
        account.load()
        return r
    }

    suspend fun setSubscription(s: Subscription, cancel: Boolean): ActionResult =
        action { api.setSubscription(s.id, cancel) }.also { subscriptions.load() }

    suspend fun setDefault(c: Card): ActionResult =
        action { api.setDefaultCard(c.id) }.also { cards.load() }

    suspend fun remove(c: Card): ActionResult =
        action { api.removeCard(c.id) }.also { cards.load() }
}
