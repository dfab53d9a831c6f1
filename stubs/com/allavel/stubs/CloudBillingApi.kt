// Stand-in (not part of the launcher) for the billing calls of the Allavel Cloud website API that features/cloud's
// BillingApi makes on `allavel.cloud.baseUrl`, beside those in CloudApi.kt: the ledger, card top-ups (a pending Stripe
// checkout), auto top-up settings, saved cards, subscriptions (cancel/resume), invoices, the Stripe customer portal,
// discount-code previews (codes a test adds to [CloudStubState.discounts]) and the AI quote, a spec and price worked
// out from the players, modding and budget sent and the plan catalogue. It holds no payment of its own: cards,
// subscriptions, invoices and top-ups appear only when a test's own call to [cloudPayCheckout] pays a checkout.
package com.allavel.stubs

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun StubServer.installCloudBilling() {
    val st = cloudState
    val p = "/cloud/api"
    val topups = 100..50000

    fun user(call: StubServer.Call): AllavelStubUser? {
        st.received += "${call.method} ${call.exchange.requestURI.rawPath.removePrefix(p)}"
        return allavelUser(call)
    }

    fun ok(call: StubServer.Call) = call.json("""{"ok":true}""")

    /** A GET answering `{ <key>: [...] }` with the caller's [items], newest first, each written by [fill]. */
    fun <T> listRoute(path: String, key: String, items: (String) -> List<T>, fill: JsonObjectBuilder.(T) -> Unit) = route("GET", "$p/$path") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        call.json(buildJsonObject { putJsonArray(key) { items(u.id).reversed().forEach { addJsonObject { fill(it) } } } }.toString())
    }

    listRoute("transactions", "transactions", { id -> st.transactions.filter { it.owner == id } }) { t ->
        put("id", t.id); put("amount_cents", t.amountCents); put("kind", t.kind); put("note", t.note); put("created_at", t.createdAt)
    }

    route("POST", "$p/billing/auto-topup") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val threshold = (b["thresholdCents"] as? JsonPrimitive)?.intOrNull
        val amount = (b["amountCents"] as? JsonPrimitive)?.intOrNull
        if (threshold == null || amount == null || threshold !in topups || amount !in topups) return@route call.apiError(422, "invalid_amount", "Amounts must be between $1 and $500")
        st.autoTopups[u.id] = CloudStubState.AutoTopup((b["enabled"] as? JsonPrimitive)?.booleanOrNull == true, threshold, amount)
        ok(call)
    }

    // A hosted Stripe checkout for the amount; the balance grows only once it is paid.
    route("POST", "$p/stripe/topup") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        val amount = (call.apiBody()?.get("amountCents") as? JsonPrimitive)?.intOrNull
        if (amount == null || amount !in topups) return@route call.apiError(422, "invalid_amount", "Amounts must be between $1 and $500")
        val id = "cs_" + apiRandomId(16)
        st.checkouts[id] = CloudStubState.Checkout(id, u.id, null, amount.toLong())
        // The id only looks like a Stripe Checkout Session id. No session is created with Stripe,
        // so this URL opens no real checkout, unlike the url of a session that Stripe creates.
        call.json(buildJsonObject { put("url", "https://checkout.stripe.com/c/pay/$id") }.toString())
    }

    listRoute("billing/invoices", "invoices", { id -> st.invoices.filter { it.owner == id } }) { i ->
        put("id", i.id); put("number", i.number); put("amount_paid", i.amountCents); put("currency", "usd")
        put("status", "paid"); put("created", i.created); put("description", i.description)
    }

    listRoute("billing/subscriptions", "subscriptions", { id -> st.subscriptions.filter { it.owner == id } }) { s ->
        put("id", s.id); put("name", s.plan.name); put("status", "active"); put("amount_cents", s.plan.priceCents)
        put("current_period_end", s.renewsAt); put("cancel_at_period_end", s.cancelAtPeriodEnd)
    }

    route("POST", "$p/billing/subscriptions") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val sub = st.subscriptions.firstOrNull { it.owner == u.id && it.id == b.apiString("subscriptionId") } ?: return@route call.apiError(404, "not_found")
        sub.cancelAtPeriodEnd = when (b.apiString("action")) {
            "cancel" -> true
            "resume" -> false
            else -> return@route call.apiError(422, "invalid_action")
        }
        ok(call)
    }

    route("GET", "$p/billing/payment-methods") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        call.json(buildJsonObject {
            putJsonArray("cards") {
                st.cards.filter { it.owner == u.id }.forEach { c ->
                    addJsonObject {
                        put("id", c.id); put("brand", c.brand); put("last4", c.last4); put("exp_month", c.expMonth); put("exp_year", c.expYear)
                        put("is_default", st.defaultCard[u.id] == c.id)
                    }
                }
            }
            put("defaultPaymentMethodId", st.defaultCard[u.id])
            put("balanceCents", st.balances[u.id] ?: 0L)
        }.toString())
    }

    route("POST", "$p/billing/payment-methods") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val card = st.cards.firstOrNull { it.owner == u.id && it.id == b.apiString("paymentMethodId") } ?: return@route call.apiError(404, "not_found")
        when (b.apiString("action")) {
            "set_default" -> st.defaultCard[u.id] = card.id
            "delete_card" -> {
                st.cards.remove(card)
                if (st.defaultCard.remove(u.id, card.id)) st.cards.firstOrNull { it.owner == u.id }?.let { st.defaultCard[u.id] = it.id }
            }
            else -> return@route call.apiError(422, "invalid_action")
        }
        ok(call)
    }

    route("POST", "$p/billing/portal") { call ->
        user(call) ?: return@route call.apiError(401, "unauthorized")
        // This is a random path on Stripe's portal host and no portal session is created with
        // Stripe, so the URL opens no real customer portal, unlike the url Stripe returns for a
        // billing portal session.
        call.json(buildJsonObject { put("url", "https://billing.stripe.com/p/session/" + apiRandomId(24)) }.toString())
    }

    route("POST", "$p/discount/preview") { call ->
        user(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val code = b.apiString("code")?.trim()?.uppercase().orEmpty()
        val gross = (b["gross_cents"] as? JsonPrimitive)?.longOrNull ?: return@route call.apiError(422, "invalid_request")
        val percent = st.discounts[code]
        call.json(buildJsonObject {
            if (percent == null) {
                put("ok", false); put("message", "The code $code is not valid")
            } else {
                val off = gross * percent / 100
                put("ok", true); put("discount_cents", off); put("net_cents", gross - off); put("message", "$percent% off")
            }
        }.toString())
    }

    // The spec grows with the players (twice the memory when modded); the price follows the cheapest catalogue plan's
    // rate per MB of memory; the suggestions are the plans that hold the spec, within the budget when one is sent.
    route("POST", "$p/v6/plans/ai-quote") { call ->
        user(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val players = (b["players"] as? JsonPrimitive)?.intOrNull?.coerceIn(1, 500) ?: return@route call.apiError(422, "invalid_request")
        val modded = (b["modded"] as? JsonPrimitive)?.booleanOrNull == true
        val budget = (b["budget_cents"] as? JsonPrimitive)?.longOrNull
        val game = b.apiString("game") ?: "minecraft"
        val ram = (1024 + players * (if (modded) 256 else 128) + 511) / 512 * 512
        val cpu = ((100 + players * 5).coerceAtMost(800) + 49) / 50 * 50
        val storage = (if (modded) 10240 else 5120) + players * 128
        val rate = st.plans.minOf { it.priceCents.toDouble() / it.ramMb }
        val fits = st.plans.filter { it.ramMb >= ram && it.cpuPercent >= cpu && it.storageMb >= storage }
            .filter { budget == null || it.priceCents <= budget }.sortedBy { it.priceCents }
        call.json(buildJsonObject {
            putJsonObject("quote") {
                put("ram_mb", ram); put("cpu_percent", cpu); put("storage_mb", storage)
                put("suggested_price_cents", Math.round(ram * rate))
                put("rationale", "$players players on ${if (modded) "modded " else ""}$game need about ${ram / 1024.0} GB of memory, $cpu% CPU and ${storage / 1024} GB of disk.")
            }
            putJsonArray("suggestions") { fits.forEach { pl -> addJsonObject { put("slug", pl.slug); put("name", pl.name); put("price_cents", pl.priceCents) } } }
        }.toString())
    }
}
