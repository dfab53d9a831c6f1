// Stand-in (not part of the launcher) for the Allavel Cloud website API that features/cloud's CloudClient calls on
// `allavel.cloud.baseUrl`: the server list, server creation (one free "quota" server per account; paid billing
// types need balance), power signals, eggs, the account balance, the plan catalogue and inventory, credit
// purchases and card checkouts (CloudBillingApi.kt has the rest of billing). The caller is the Allavel account whose
// bearer token the request carries. Billing answers unpaid: every balance starts at 0 and a card checkout or top-up
// stays pending; only a test's own call to [cloudPayCheckout] settles one (saving its card, billing an invoice, and
// adding the plan as a subscription or the top-up to the balance).
package com.allavel.stubs

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** What the Cloud stand-in holds. */
class CloudStubState {
    class Server(
        val id: Long, val uuid: String, val identifier: String, val owner: String, @Volatile var name: String,
        @Volatile var eggId: Int, val region: String?, val billing: String, val ramMb: Int, val cpuPercent: Int, val storageMb: Int,
        @Volatile var state: String = "offline",
    ) {
        @Volatile var description = ""
        /** Its startup variables, MINECRAFT_VERSION among them. */
        val environment = ConcurrentHashMap(mapOf("MINECRAFT_VERSION" to "1.20.4"))
        /** The Minecraft version it runs. */
        val version: String get() = environment.getValue("MINECRAFT_VERSION")
    }

    /** A card checkout for a plan ([planSlug]) or a balance top-up of [topupCents]. */
    class Checkout(val id: String, val owner: String, val planSlug: String?, val topupCents: Long = 0, @Volatile var paid: Boolean = false)

    class Card(val id: String, val owner: String, val brand: String, val last4: String, val expMonth: Int, val expYear: Int)
    class Subscription(val id: String, val owner: String, val plan: Plan, val renewsAt: String, @Volatile var cancelAtPeriodEnd: Boolean = false)
    class Invoice(val id: String, val owner: String, val number: String, val amountCents: Long, val created: Long, val description: String)
    class Transaction(val id: String, val owner: String, val amountCents: Long, val kind: String, val note: String, val createdAt: String)
    class AutoTopup(val enabled: Boolean, val thresholdCents: Int, val amountCents: Int)

    class Plan(val slug: String, val name: String, val priceCents: Int, val ramMb: Int, val cpuPercent: Int, val storageMb: Int)

    val servers = CopyOnWriteArrayList<Server>()
    val balances = ConcurrentHashMap<String, Long>()
    val checkouts = ConcurrentHashMap<String, Checkout>()
    /** Plans owned per account (slug list), added only by a paid purchase. */
    val owned = ConcurrentHashMap<String, MutableList<String>>()
    val cards = CopyOnWriteArrayList<Card>()
    val defaultCard = ConcurrentHashMap<String, String>()
    val subscriptions = CopyOnWriteArrayList<Subscription>()
    val invoices = CopyOnWriteArrayList<Invoice>()
    val transactions = CopyOnWriteArrayList<Transaction>()
    val autoTopups = ConcurrentHashMap<String, AutoTopup>()
    /** Discount codes (upper case) and their percent off; none until a test adds one. */
    val discounts = ConcurrentHashMap<String, Int>()
    /** Every call received, as "METHOD path". */
    val received = CopyOnWriteArrayList<String>()
    private val ids = AtomicLong(1000)
    fun nextId() = ids.incrementAndGet()

    val eggs = listOf(Triple(1, "Paper", "Minecraft"), Triple(2, "Fabric", "Minecraft"), Triple(9, "Rust", "Survival"))
    val plans = listOf(
        Plan("stone", "Stone", 499, 4096, 200, 10240),
        Plan("iron", "Iron", 999, 8192, 300, 20480),
    )
}

private val cloudByServer = Collections.synchronizedMap(WeakHashMap<StubServer, CloudStubState>())

val StubServer.cloudState: CloudStubState get() = cloudByServer.getOrPut(this) { CloudStubState() }

/**
 * The test's own payment of a pending checkout with the card ending in [last4] (saved, the default when the payer has
 * none): a plan joins the payer's inventory as a monthly subscription, a top-up joins the balance; either is invoiced.
 */
fun StubServer.cloudPayCheckout(checkoutId: String, last4: String = "4242") {
    val st = cloudState
    val c = st.checkouts.getValue(checkoutId)
    c.paid = true
    val now = java.time.Instant.now()
    if (st.cards.none { it.owner == c.owner && it.last4 == last4 }) {
        val card = CloudStubState.Card("pm_" + apiRandomId(14), c.owner, "visa", last4, 12, now.atZone(java.time.ZoneOffset.UTC).year + 3)
        st.cards += card
        st.defaultCard.putIfAbsent(c.owner, card.id)
    }
    val (amount, description) = if (c.planSlug != null) {
        st.owned.getOrPut(c.owner) { CopyOnWriteArrayList() }.add(c.planSlug)
        val plan = st.plans.first { it.slug == c.planSlug }
        st.subscriptions += CloudStubState.Subscription("sub_" + apiRandomId(14), c.owner, plan, now.plus(java.time.Duration.ofDays(30)).toString())
        plan.priceCents.toLong() to "${plan.name} plan (monthly)"
    } else {
        st.balances.merge(c.owner, c.topupCents, Long::plus)
        st.transactions += CloudStubState.Transaction("tx_" + apiRandomId(14), c.owner, c.topupCents, "topup", "Card top-up", now.toString())
        c.topupCents to "Balance top-up"
    }
    val number = "ALV-%04d".format(st.invoices.count { it.owner == c.owner } + 1)
    st.invoices += CloudStubState.Invoice("in_" + apiRandomId(14), c.owner, number, amount, now.epochSecond, description)
}

internal fun serverJson(s: CloudStubState.Server, eggs: List<Triple<Int, String, String>>) = buildJsonObject {
    put("id", s.id)
    put("uuid", s.uuid)
    put("identifier", s.identifier)
    put("name", s.name)
    put("description", s.description)
    put("state", s.state)
    put("paid", s.billing != "quota")
    put("billing_type", s.billing)
    s.region?.let { put("region", it) }
    putJsonObject("limits") { put("memory_mb", s.ramMb); put("cpu_percent", s.cpuPercent); put("disk_mb", s.storageMb) }
    val egg = eggs.firstOrNull { it.first == s.eggId }
    putJsonObject("egg") { put("id", s.eggId); egg?.let { put("name", it.second); put("category", it.third) } }
}

fun StubServer.installCloudApi() {
    val st = cloudState
    val p = "/cloud/api"

    fun user(call: StubServer.Call): AllavelStubUser? {
        st.received += "${call.method} ${call.exchange.requestURI.rawPath.removePrefix(p)}"
        return allavelUser(call)
    }

    fun ownServer(call: StubServer.Call, userId: String): CloudStubState.Server? =
        st.servers.firstOrNull { it.owner == userId && (it.id.toString() == call.groups[0] || it.uuid == call.groups[0]) }

    route("GET", "$p/v1/servers") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        call.json(buildJsonObject {
            put("servers", buildJsonArray { st.servers.filter { it.owner == u.id }.forEach { add(serverJson(it, st.eggs)) } })
        }.toString())
    }

    route("POST", "$p/v1/servers") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        val b = call.apiBody() ?: return@route call.apiError(400, "invalid_request")
        val name = b.apiString("name")?.trim().orEmpty()
        val eggId = (b["egg_id"] as? JsonPrimitive)?.intOrNull
        val billing = b.apiString("billing_type")
        if (name.isEmpty() || eggId == null || st.eggs.none { it.first == eggId }) return@route call.apiError(422, "invalid_request", "A name and a known egg are needed")
        when (billing) {
            "quota" -> if (st.servers.any { it.owner == u.id && it.billing == "quota" }) {
                return@route call.apiError(409, "free_limit", "You already have a free server")
            }
            "plan", "per_minute" -> if ((st.balances[u.id] ?: 0L) <= 0L) {
                return@route call.apiError(402, "payment_required", "Not enough balance")
            }
            else -> return@route call.apiError(422, "invalid_request")
        }
        val id = st.nextId()
        val uuid = java.util.UUID.randomUUID().toString()
        val server = CloudStubState.Server(id, uuid, uuid.take(8), u.id, name.take(60), eggId, b.apiString("region"), billing,
            (b["ram_mb"] as JsonPrimitive).int, (b["cpu_percent"] as JsonPrimitive).int, (b["storage_mb"] as JsonPrimitive).int)
        st.servers += server
        call.json(buildJsonObject { put("server", serverJson(server, st.eggs)) }.toString(), 201)
    }

    route("GET", "$p/v1/servers/([^/]+)") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        val s = ownServer(call, u.id) ?: return@route call.apiError(404, "not_found")
        call.json(buildJsonObject { put("server", serverJson(s, st.eggs)) }.toString())
    }

    route("POST", "$p/v1/servers/([^/]+)/power") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        val s = ownServer(call, u.id) ?: return@route call.apiError(404, "not_found")
        recordActivity(s, u.id, call)
        val signal = call.apiBody()?.apiString("signal")
        if (!powerSignal(s, signal)) return@route call.apiError(422, "invalid_signal")
        call.json(buildJsonObject { put("status", s.state); put("message", "Signal $signal sent to ${s.name}") }.toString())
    }

    route("GET", "$p/v1/eggs") { call ->
        user(call) ?: return@route call.apiError(401, "unauthorized")
        call.json(buildJsonObject {
            put("eggs", buildJsonArray {
                st.eggs.forEach { (id, name, cat) -> add(buildJsonObject { put("id", id); put("name", name); put("category", cat); put("slug", name.lowercase()) }) }
            })
        }.toString())
    }

    route("GET", "$p/me") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        call.json(buildJsonObject {
            put("email", u.email)
            put("balanceCents", st.balances[u.id] ?: 0L)
            put("flexCreditCents", 0)
            val auto = st.autoTopups[u.id]
            val card = st.cards.firstOrNull { it.id == st.defaultCard[u.id] }
            putJsonObject("autoTopup") {
                put("enabled", auto?.enabled == true); auto?.let { put("thresholdCents", it.thresholdCents); put("amountCents", it.amountCents) }
                put("hasCard", card != null); card?.let { put("last4", it.last4) }
            }
        }.toString())
    }

    route("GET", "$p/v6/plans") { call ->
        user(call)
        call.json(buildJsonObject {
            put("plans", buildJsonArray {
                st.plans.forEach { pl ->
                    add(buildJsonObject {
                        put("slug", pl.slug); put("name", pl.name); put("price_cents", pl.priceCents)
                        put("ram_mb", pl.ramMb); put("cpu_percent", pl.cpuPercent); put("storage_mb", pl.storageMb)
                        put("billing_model", "monthly")
                    })
                }
            })
        }.toString())
    }

    route("GET", "$p/v6/user/plans") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        call.json(buildJsonObject {
            put("inventory", buildJsonArray {
                st.owned[u.id].orEmpty().forEachIndexed { i, slug ->
                    val pl = st.plans.first { it.slug == slug }
                    add(buildJsonObject { put("id", "inv_$i"); put("slug", slug); put("name", pl.name); put("status", "available") })
                }
            })
        }.toString())
    }

    // Paid with credits: refused unless the balance covers the price.
    route("POST", "$p/billing/buy-plan") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        val pl = st.plans.firstOrNull { it.slug == call.apiBody()?.apiString("planSlug") } ?: return@route call.apiError(404, "not_found")
        val balance = st.balances[u.id] ?: 0L
        if (balance < pl.priceCents) return@route call.apiError(402, "insufficient_balance", "Not enough balance")
        st.balances[u.id] = balance - pl.priceCents
        st.transactions += CloudStubState.Transaction("tx_" + apiRandomId(14), u.id, -pl.priceCents.toLong(), "purchase", "${pl.name} plan", java.time.Instant.now().toString())
        st.owned.getOrPut(u.id) { CopyOnWriteArrayList() }.add(pl.slug)
        call.json(buildJsonObject { put("message", "Bought ${pl.name}") }.toString())
    }

    // A card checkout: a pending session whose Stripe page the launcher opens; it is never paid by itself.
    route("POST", "$p/billing/checkout") { call ->
        val u = user(call) ?: return@route call.apiError(401, "unauthorized")
        val pl = st.plans.firstOrNull { it.slug == call.apiBody()?.apiString("planSlug") } ?: return@route call.apiError(404, "not_found")
        val id = "cs_" + apiRandomId(16)
        st.checkouts[id] = CloudStubState.Checkout(id, u.id, pl.slug)
        // The id is made up here and no Stripe session is created, so this URL does not lead to a
        // real Stripe payment page as one returned by Stripe would; the checkout stays unpaid
        // until a test calls cloudPayCheckout with it.
        call.json(buildJsonObject { put("url", "https://checkout.stripe.com/c/pay/$id") }.toString())
    }
}
