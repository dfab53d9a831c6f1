package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Every balance / billing / plan-marketplace / checkout endpoint.
 *
 * Money moves ONLY through vetted Stripe-hosted URLs ([StripeUrls]).
 * Plan purchases return a Stripe URL (card) or a `done` message (credits).
 */
class BillingApi(private val client: CloudClient) {

    // ── account + ledger ────────────────────────────────────────────────────

    /** Balance, auto-top-up config and the AI flag of the signed-in account. */
    suspend fun account(): Account {
        val j = client.get(apiPath("me"))
        // autoTopup stays null when the reply has no such object. That is different from an object
        // whose fields are missing.
        val at = j.obj("autoTopup")
        return Account(
            email = j.string("email").orEmpty(),
            balanceCents = j.long("balanceCents") ?: 0L,
            flexCreditCents = j.long("flexCreditCents") ?: 0L,
            plan = j.string("plan"),
            autoTopup = at?.let {
                // Missing flags read as false. Missing amounts default to 500 and 1000 cents, both
                // inside the allowed top-up range.
                AutoTopup(
                    enabled = it.bool("enabled") == true,
                    thresholdCents = it.int("thresholdCents") ?: 500,
                    amountCents = it.int("amountCents") ?: 1000,
                    hasCard = it.bool("hasCard") == true,
                    last4 = it.string("last4"),
                )
            },
            aiEnabled = j.bool("aiEnabled"),
        )
    }

    /** Recent account transactions. Amounts are cents. */
    suspend fun transactions(): List<Transaction> {
        val j = client.get(apiPath("transactions"))
        return j.array("transactions").objects().map {
            Transaction(
                id = it.string("id").orEmpty(),
                amountCents = it.long("amount_cents") ?: 0L,
                kind = it.string("kind").orEmpty(),
                note = it.string("note"),
                createdAt = it.string("created_at"),
            )
        }
    }

    /**
     * Save auto-top-up: when balance drops below [thresholdCents], charge the saved card
     * [amountCents]. Both amounts are cents within [MIN_TOPUP_CENTS]..[MAX_TOPUP_CENTS].
     */
    suspend fun setAutoTopup(enabled: Boolean, thresholdCents: Int, amountCents: Int) {
        // Both amounts must lie in 100..50000 cents. Anything outside throws
        // IllegalArgumentException before the request.
        require(thresholdCents in MIN_TOPUP_CENTS..MAX_TOPUP_CENTS && amountCents in MIN_TOPUP_CENTS..MAX_TOPUP_CENTS)
        client.send(
            HttpMethod.Post,
            apiPath("billing", "auto-topup"),
            buildJsonObject {
                put("enabled", enabled)
                put("thresholdCents", thresholdCents)
                put("amountCents", amountCents)
            },
        )
    }

    /** Mint a hosted Stripe top-up url for [amountCents]; returns the vetted url. */
    suspend fun topUp(amountCents: Int): String {
        // Same 100..50000 cent bounds as auto-top-up. The `hosted` mode is what makes the reply
        // carry a url to vet.
        require(amountCents in MIN_TOPUP_CENTS..MAX_TOPUP_CENTS)
        val j = client.post(apiPath("stripe", "topup"), buildJsonObject {
            put("amountCents", amountCents)
            put("mode", "hosted")
        })
        return StripeUrls.requireStripe(j.string("url"))
    }

    // ── invoices ────────────────────────────────────────────────────────────

    /** The account's invoices. */
    suspend fun invoices(): List<Invoice> {
        val j = client.get(apiPath("billing", "invoices"))
        return j.array("invoices").objects().map {
            Invoice(
                id = it.string("id").orEmpty(),
                number = it.string("number"),
                amountCents = it.long("amount_paid") ?: it.long("amount_due") ?: 0L,
                currency = (it.string("currency") ?: "usd").uppercase(),
                status = it.string("status").orEmpty(),
                createdEpoch = it.long("created"),
                description = it.string("description") ?: it.string("note"),
                // Re-gate the receipt links at use site — never trust the wire alone.
                pdfUrl = it.string("pdf_url")?.let { u -> StripeUrls.safeReceipt(u) },
                hostedUrl = it.string("hosted_url")?.let { u -> StripeUrls.safeReceipt(u) },
            )
        }
    }

    // ── subscriptions ───────────────────────────────────────────────────────

    /** Subscriptions on the account; the name falls back through sparser shapes to the id. */
    suspend fun subscriptions(): List<Subscription> {
        val j = client.get(apiPath("billing", "subscriptions"))
        return j.array("subscriptions").objects().map {
            Subscription(
                id = it.string("id").orEmpty(),
                name = it.string("name") ?: it.string("plan_name") ?: it.string("description") ?: it.string("id").orEmpty(),
                status = it.string("status").orEmpty(),
                amountCents = it.long("amount_cents")
                    ?: it.long("amount")
                    ?: it.long("price_cents"),
                renewsAt = it.string("renew_at") ?: it.string("current_period_end") ?: it.string("next_payment_at"),
                cancelAtPeriodEnd = it.bool("cancel_at_period_end") == true,
            )
        }
    }

    /** Cancel or resume the subscription [subscriptionId]. */
    suspend fun setSubscription(subscriptionId: String, cancel: Boolean) {
        client.send(
            HttpMethod.Post,
            apiPath("billing", "subscriptions"),
            buildJsonObject {
                put("action", if (cancel) "cancel" else "resume")
                put("subscriptionId", subscriptionId)
            },
        )
    }

    // ── saved payment methods ───────────────────────────────────────────────

    /** Saved cards on the account, together with the account balance. */
    suspend fun paymentMethods(): PaymentMethods {
        val j = client.get(apiPath("billing", "payment-methods"))
        val def = j.string("defaultPaymentMethodId")
        val cards = j.array("cards").objects().map {
            val id = it.string("id").orEmpty()
            Card(
                id = id,
                brand = it.string("brand") ?: "card",
                last4 = it.string("last4").orEmpty(),
                expMonth = it.int("exp_month"),
                expYear = it.int("exp_year"),
                isDefault = it.bool("is_default") == true || id == def,
            )
        }
        val balance = j.long("balanceCents")
        return PaymentMethods(cards, balance)
    }

    /** Make a saved card the account default. */
    suspend fun setDefaultCard(cardId: String) = cardAction("set_default", cardId)

    /** Remove a saved card. */
    suspend fun removeCard(cardId: String) = cardAction("delete_card", cardId)

    /**
     * Shared by set-default and remove. Both hit the same endpoint and differ only in `action`.
     */
    private suspend fun cardAction(action: String, cardId: String) {
        client.send(
            HttpMethod.Post,
            apiPath("billing", "payment-methods"),
            buildJsonObject {
                put("action", action)
                put("paymentMethodId", cardId)
            },
        )
    }

    /** Mint a Stripe customer-portal session url and return the vetted url. */
    suspend fun portal(): String {
        val j = client.post(apiPath("billing", "portal"))
        return StripeUrls.requireStripe(j.string("url"))
    }

    // ── plan marketplace ────────────────────────────────────────────────────

    /** The active plan catalogue. */
    suspend fun plans(): List<Plan> {
        val j = client.get(apiPath("v6", "plans"), retry = false)
        return j.array("plans").objects().map {
            Plan(
                slug = it.string("slug").orEmpty(),
                name = it.string("name").orEmpty(),
                tagline = it.string("tagline").orEmpty(),
                badge = it.string("badge"),
                tier = it.string("tier") ?: "starter",
                ramMb = it.int("ram_mb") ?: 0,
                cpuPercent = it.int("cpu_percent") ?: 0,
                storageMb = it.int("storage_mb") ?: 0,
                backups = it.int("backups") ?: 0,
                databases = it.int("databases") ?: 0,
                allocations = it.int("allocations") ?: 1,
                priceCents = it.int("price_cents") ?: 0,
                effectiveCents = it.int("effective_price_cents") ?: it.int("price_cents") ?: 0,
                perks = it.array("perks")?.mapNotNull { p -> p.str() } ?: emptyList(),
                billingModel = it.string("billing_model") ?: "monthly",
            )
        }
    }

    /**
     * The user's purchased plan inventory, listed under `inventory`. A plan in use on a
     * server is flagged `is_owned` (+ `allocated_server_name`).
     */
    suspend fun ownedPlans(): List<OwnedPlan> {
        val j = client.get(apiPath("v6", "user", "plans"))
        return j.array("inventory").objects().map {
            OwnedPlan(
                id = it.string("id").orEmpty(),
                slug = it.string("slug").orEmpty(),
                name = it.string("custom_name") ?: it.string("name").orEmpty(),
                ramMb = it.int("ram_mb") ?: 0,
                cpuPercent = it.int("cpu_percent") ?: 0,
                storageMb = it.int("storage_mb") ?: 0,
                status = it.string("status") ?: "available",
                owned = it.bool("is_owned") == true,
                serverName = it.string("allocated_server_name"),
            )
        }
    }

    /** Per-region host availability. */
    suspend fun stock(eggId: Int?, paid: Boolean): List<StockRegion> {
        val q = buildList {
            // egg_id is sent only when known. isPaid is always sent, as the string "true" or
            // "false".
            if (eggId != null) add("egg_id" to eggId.toString())
            add("isPaid" to paid.toString())
        }
        val j = client.get(apiPath("v6", "stock"), q, retry = false)
        return j.array("regions").objects().map {
            StockRegion(
                code = it.string("region").orEmpty(),
                name = it.string("name") ?: it.string("region").orEmpty(),
                freeRamGb = it.double("free_ram_gb") ?: 0.0,
                slots = it.int("available_slots"),
                status = it.string("status") ?: "operational",
            )
        }
    }

    /**
     * Live per-hour / per-month price for an exact resource shape (pricing calculator).
     * null if the endpoint didn't return one.
     */
    suspend fun estimate(
        ramMb: Int,
        cpuPercent: Int,
        storageMb: Int,
        backups: Int = 0,
        allocations: Int = 1,
    ): Estimate? {
        val j = client.get(
            apiPath("v1", "pricing"),
            listOf(
                "ram_mb" to ramMb.toString(),
                "cpu_percent" to cpuPercent.toString(),
                "storage_mb" to storageMb.toString(),
                "backups" to backups.toString(),
                "allocations" to allocations.toString(),
            ),
            retry = false,
        )
        // A missing estimate object gives null. A present object with missing fields gives 0.0
        // prices, not null.
        val g = j.obj("calculator_estimate") ?: return null
        return Estimate(g.double("hourlyUsd") ?: 0.0, g.double("monthlyUsd") ?: 0.0)
    }

    /**
     * Preview a discount code against a checkout of [grossCents].
     *
     * Body `{ code, source: "plan"|"custom_plan", gross_cents }`; the code is trimmed and
     * cut to 64 characters. Without a `net_cents` in the reply the net stays [grossCents].
     */
    suspend fun previewDiscount(code: String, custom: Boolean, grossCents: Long): DiscountPreview {
        val j = client.post(
            apiPath("discount", "preview"),
            body = buildJsonObject {
                // Trim runs before the cut, so "  SAVE10  " is sent as "SAVE10" and only real
                // characters count toward the 64.
                put("code", code.trim().take(64))
                put("source", if (custom) "custom_plan" else "plan")
                put("gross_cents", grossCents)
            },
        )
        // ok is true only for a literal true. A reply without discount_cents shows no discount,
        // and the net falls back to the gross.
        return DiscountPreview(
            ok = j.bool("ok") == true,
            discountCents = j.long("discount_cents") ?: 0L,
            netCents = j.long("net_cents") ?: grossCents,
            message = j.string("message") ?: j.string("reason"),
        )
    }

    /**
     * Buy a plan. With [withCredits] the balance funds it and the server's message is
     * returned as [Purchase.Done]. Otherwise a Stripe card session is minted and returned
     * as [Purchase.Stripe] (url already vetted).
     *
     * [discountCode] is trimmed and sent only when non-empty; [targetServerId] is sent when
     * set. [eggSlug] picks the panel egg for a card checkout.
     */
    suspend fun buyPlan(
        plan: Plan,
        withCredits: Boolean,
        discountCode: String?,
        eggSlug: String,
        targetServerId: Long?,
    ): Purchase {
        // A blank or whitespace-only code counts as no code. The trimmed value is reused by both
        // branches, so credits and card requests always carry the same discount.
        val trimmedCode = discountCode?.trim()?.takeIf { it.isNotEmpty() }
        if (withCredits) {
            val j = client.postMessage(
                apiPath("billing", "buy-plan"),
                body = buildJsonObject {
                    put("planSlug", plan.slug)
                    put("payWith", "credits")
                    if (trimmedCode != null) put("discountCode", trimmedCode)
                    if (targetServerId != null) put("targetServerId", targetServerId)
                },
            )
            // The credits path never mints a Stripe url. Whatever postMessage returns is passed
            // straight into Purchase.Done.
            return Purchase.Done(j)
        }
        val j = client.post(
            apiPath("billing", "checkout"),
            body = buildJsonObject {
                put("planSlug", plan.slug)
                put("category", "minecraft")
                // The egg slug is cut to 40 characters. The credits body above sends no egg at
                // all.
                put("egg", eggSlug.take(40))
                put("mode", "hosted")
                if (trimmedCode != null) put("discountCode", trimmedCode)
                if (targetServerId != null) put("targetServerId", targetServerId)
            },
        )
        return Purchase.Stripe(StripeUrls.requireStripe(j.string("url")))
    }

    /**
     * Buy a custom-shaped plan, paid with credits or card (`payWith: credits|card`), with
     * optional `targetServerId` and applied `discountCode`. A returned url becomes a vetted
     * [Purchase.Stripe]; otherwise the server's message is returned as [Purchase.Done].
     */
    suspend fun customPlan(
        ramMb: Int,
        cpuPercent: Int,
        storageMb: Int,
        backups: Int,
        allocations: Int,
        withCredits: Boolean,
        discountCode: String?,
        targetServerId: Long?,
    ): Purchase {
        val j = client.post(
            apiPath("billing", "custom-plan"),
            body = buildJsonObject {
                put("ramMb", ramMb)
                put("cpuPercent", cpuPercent)
                put("storageMb", storageMb)
                put("backups", backups)
                put("allocations", allocations)
                put("payWith", if (withCredits) "credits" else "card")
                discountCode?.trim()?.takeIf { it.isNotEmpty() }?.let { put("discountCode", it) }
                if (targetServerId != null) put("targetServerId", targetServerId)
            },
        )
        // Card → Stripe session url; credits → settlement message.
        val url = j.string("url")
        // Whether a url is present decides the outcome. Any url goes through
        // StripeUrls.requireStripe, and only a missing url falls back to the message, which may
        // itself be null.
        return if (url != null) Purchase.Stripe(StripeUrls.requireStripe(url)) else Purchase.Done(j.string("message"))
    }

    /**
     * Add resources to an owned server, paid from the credit balance.
     *
     * Each `add…` value is the amount to add. When the server reports `requiresCard` the
     * balance is short and [Purchase.NeedsBalance] is returned.
     */
    suspend fun expandPlan(
        serverId: Long,
        addRamMb: Int,
        addCpuPercent: Int,
        addStorageMb: Int,
        addAllocations: Int,
        addDatabases: Int,
        addBackups: Int,
    ): Purchase {
        val j = client.post(
            apiPath("billing", "expand-plan"),
            body = buildJsonObject {
                put("targetServerId", serverId)
                put("addRamMb", addRamMb)
                put("addCpuPercent", addCpuPercent)
                put("addStorageMb", addStorageMb)
                put("addAllocations", addAllocations)
                put("addDatabases", addDatabases)
                put("addBackups", addBackups)
                put("payWith", "credits")
            },
        )
        // Only a literal true means the balance is short. A missing or false requiresCard is
        // treated as settled.
        return if (j.bool("requiresCard") == true) {
            Purchase.NeedsBalance
        } else {
            Purchase.Done(j.string("message"))
        }
    }

    /**
     * Change the server's plan. [target] is `plan` | `free` | `flex`.
     * The request always acknowledges the IP change.
     */
    suspend fun changePlan(serverId: Long, target: String, planSlug: String?): String? {
        // This rejects any other target with IllegalArgumentException before a request is sent.
        require(target in setOf("plan", "free", "flex"))
        val j = client.post(
            apiPath("servers", serverId.toString(), "change-plan"),
            body = buildJsonObject {
                put("target", target)
                if (planSlug != null) put("planSlug", planSlug)
                // Always true, so the caller is responsible for having shown the IP change before
                // calling.
                put("acknowledgeIpChange", true)
            },
        )
        // A message wins over a warning. The result is null when the reply has neither.
        return j.string("message") ?: j.string("warning")
    }

    // ── AI quote (NL → spec → price) ────────────────────────────────────────

    /** Ask for an AI-suggested spec and price plus matching catalogue suggestions. */
    suspend fun aiQuote(
        game: String,
        players: Int,
        modded: Boolean,
        budgetCents: Int?,
        notes: String,
    ): AiQuote {
        // Timeout is 60 s with no retry.
        val j = client.post(
            apiPath("v6", "plans", "ai-quote"),
            body = buildJsonObject {
                put("game", game.take(40))
                // Player count is clamped: 0 becomes 1 and 900 becomes 500.
                put("players", players.coerceIn(1, 500))
                put("modded", modded)
                if (budgetCents != null) put("budget_cents", budgetCents)
                put("notes", notes.take(500))
            },
            timeoutMs = 60_000,
            retry = false,
        )
        // A reply without `quote` yields 0 for every size, an empty rationale and a null suggested
        // price, instead of failing.
        val q = j.obj("quote") ?: JsonObject(emptyMap())
        return AiQuote(
            ramMb = q.int("ram_mb") ?: 0,
            cpuPercent = q.int("cpu_percent") ?: 0,
            storageMb = q.int("storage_mb") ?: 0,
            suggestedCents = q.long("suggested_price_cents"),
            rationale = q.string("rationale").orEmpty(),
            suggestions = j.array("suggestions").objects().map {
                (it.string("name") ?: it.string("slug").orEmpty()) to (it.long("effective_price_cents") ?: it.long("price_cents") ?: 0L)
            },
        )
    }

    // ── purchase / create body builder ──────────────────────────────────────

    /** POST `v1/servers` with the body from [createBody]; returns the created server. */
    suspend fun createServer(
        name: String,
        eggId: Int,
        region: String?,
        billing: String, // plan | per_minute | quota
        planSlug: String?,
        ramMb: Int,
        cpuPercent: Int,
        storageMb: Int,
        mcSubdomain: String?,
    ): ServerSummary {
        val body = createBody(name, eggId, region, billing, planSlug, ramMb, cpuPercent, storageMb, mcSubdomain)
        // Server creation gets a 120 s timeout.
        val j = client.post(apiPath("v1", "servers"), body, timeoutMs = 120_000)
        // Accepts the server either wrapped in `server` or as the top-level reply.
        return ServerSummary.parse(j.obj("server") ?: j)
    }

    companion object {
        /**
         * Top-up bounds in cents, 100 to 50000, shared by topUp and setAutoTopup.
         */
        const val MIN_TOPUP_CENTS = 100
        const val MAX_TOPUP_CENTS = 50000

        /** Resource caps of the free tier. */
        const val FREE_RAM_MB = 3584
        const val FREE_CPU_PERCENT = 200
        const val FREE_STORAGE_MB = 5120

        /**
         * Build the `v1/servers` create body. [billing] must be `plan`, `per_minute` or
         * `quota` and [name] must not be blank; a `plan` body also needs [planSlug].
         * Blank [region] and [mcSubdomain] are left out.
         */
        fun createBody(
            name: String,
            eggId: Int,
            region: String?,
            billing: String,
            planSlug: String?,
            ramMb: Int,
            cpuPercent: Int,
            storageMb: Int,
            mcSubdomain: String?,
        ): JsonObject {
            // Both checks throw IllegalArgumentException before any JSON is built.
            require(billing in setOf("plan", "per_minute", "quota"))
            require(name.isNotBlank())
            return buildJsonObject {
                // The name is trimmed and cut to 60 characters after the blank check, so "  My
                // Server " is sent as "My Server".
                put("name", name.trim().take(60))
                put("egg_id", eggId)
                // Region is omitted when null or blank, not sent as an empty string.
                if (!region.isNullOrBlank()) put("region", region)
                put("ram_mb", ramMb)
                put("cpu_percent", cpuPercent)
                put("storage_mb", storageMb)
                // billing_type: "plan" | "per_minute" | "quota".
                put("billing_type", billing)
                // Optional subdomain claim, omitted when blank.
                if (!mcSubdomain.isNullOrBlank()) put("mc_subdomain", mcSubdomain)
                // Plan servers carry their slug and IS_PAID; quota servers are tagged free.
                putJsonObject("environment") {
                    // `environment` is always present. For per_minute it is left empty.
                    when (billing) {
                        "plan" -> {
                            // A plan body without a slug throws IllegalStateException here, after
                            // the billing and name checks have passed.
                            check(planSlug != null) { "plan slug required" }
                            put("PLAN_SLUG", planSlug)
                            put("IS_PAID", "true")
                        }
                        "quota" -> put("PLAN_SLUG", "free")
                    }
                }
                // Only plan servers get is_paid. Other billing types omit the key rather than
                // sending false.
                when (billing) {
                    "plan" -> put("is_paid", true)
                }
            }
        }
    }
}
