package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.cloud.api.BillingApi
import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.api.CloudClient
import com.allavel.launcher.features.cloud.api.CloudHibernatedException
import com.allavel.launcher.features.cloud.api.CloudTooLargeException
import com.allavel.launcher.features.cloud.api.Egg
import com.allavel.launcher.features.cloud.api.FilesApi
import com.allavel.launcher.features.cloud.api.PowerSignal
import com.allavel.launcher.features.cloud.api.RemoteFile
import com.allavel.launcher.features.cloud.api.ServersApi
import com.allavel.launcher.features.cloud.api.Startup
import com.allavel.launcher.features.cloud.api.StartupApi
import com.allavel.launcher.features.cloud.api.apiPath
import com.allavel.launcher.features.cloud.panel.PanelServer
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.deleteIfExists
import kotlin.io.path.fileSize
import kotlin.io.path.outputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.slf4j.LoggerFactory

/**
 * The facade the Cloud screen talks to. It reads the website Cloud API and,
 * when the panel callbacks are given, the panel session, and [reconcile]s
 * both server lists into one inventory.
 */
class CloudApi(
    private val client: CloudClient,
    private val http: HttpClient,
    private val panelUrl: String = PANEL_URL,
    /** The panel session's own server list. */
    private val panelServers: (suspend () -> List<PanelServer>)? = null,
    /** Sends a power signal through the panel, for servers without a website id. */
    private val panelPower: (suspend (serverUuid: String, signal: String) -> Unit)? = null,
    /** Reads one panel server's current state. */
    private val panelState: (suspend (serverUuid: String) -> String?)? = null,
) {
    private val log = LoggerFactory.getLogger(CloudApi::class.java)
    private val servers = ServersApi(client)
    private val files = FilesApi(client)
    private val startup = StartupApi(client)
    private val billing = BillingApi(client)

    val baseUrl: String get() = client.baseUrl

    /**
     * Plans to buy, sorted with Free first and then by price. Website plans
     * take the panel's price for any plan the panel also sells; the
     * first-month discount comes from the panel when its promotion is active.
     */
    suspend fun pricing(): CloudPricing = coroutineScope {
        val plansAsync = async { runCatching { readable { parsePlans(publicText(arrayOf("pricing"))) } } }
        val panelAsync = async {
            runCatching { readable { parsePanelPricing(http.get("$panelUrl/api/pricing").bodyAsText()) } }
        }
        // Flex rates are optional: a failure leaves them null and the plan
        // table is still shown.
        val flexAsync = async {
            // Read with the plain HttpClient, so failures here are not CloudApiException.
            runCatching { readable { parseFlex(http.get("$baseUrl/api/pricing").bodyAsText()) } }
        }

        // The panel result is awaited first because the website plans merge its prices.
        val panel = panelAsync.await()
            .onFailure { log.warn("Panel pricing unavailable: {}", it.toString()) }
            .getOrNull()

        // Fallback order: website plans with panel prices merged in, then panel plans alone when
        // the website call failed. Only when both fail does the call throw.
        val plans = plansAsync.await()
            .onFailure { log.warn("Plans API unavailable: {}", it.toString()) }
            .getOrNull()
            ?.let { mergePanelPrices(it, panel?.plans.orEmpty()) }
            ?: panel?.plans
            // Neither source answered: report why the website plans call failed.
            ?: throw (plansAsync.await().exceptionOrNull()?.let(CloudErrors::map)
                ?: IOException("No plans available"))
        // The slug tie-break keeps the order stable between plans of equal price.
        CloudPricing(
            // Free always on top, then cheapest first.
            plans = plans.sortedWith(
                compareBy<CloudPlan> { if (it.isFree) 0 else 1 }
                    .thenBy { it.effectiveMonthlyUsd }
                    .thenBy { it.slug }),
            firstMonthDiscountPercent = panel?.firstMonthDiscountPercent,
            flex = flexAsync.await()
                .onFailure { log.warn("Flex pricing unavailable: {}", it.toString()) }
                .getOrNull(),
        )
    }

    /** Regions from the public status payload, for the Free signup's region pick. */
    suspend fun regions(): List<CloudRegion> =
        parseRegions(publicText(arrayOf("status")))

    /**
     * The server list the screen shows: the website list reconciled with the
     * panel list and the panel states. Without a panel list, the website list
     * is returned as is.
     */
    suspend fun servers(): List<CloudServer> = coroutineScope {
        val website = runCatching { hosting { servers.list().map { CloudServer.of(it) } } }
        // A 401 is rethrown even when the panel list would load, so the screen can show the access
        // state. Any other website failure falls back to the panel list.
        website.exceptionOrNull()?.let { if (it is CloudAccessNotEnabledException) throw it }
        // With no panel loader, or a failed panel read, the website result is returned or its
        // error rethrown.
        val panel = panelServers?.let { loader ->
            runCatching { loader() }
                .onFailure { log.warn("Panel server list unavailable: {}", it.toString()) }
                .getOrNull()
        } ?: return@coroutineScope website.getOrThrow()
        // Panel servers without a flagged state get their live state read in parallel.
        val states = panelState?.let { read ->
            panel.filter { it.flaggedState == null }.map { s ->
                async { s.identifier to runCatching { read(s.uuid) }.getOrNull() }
            }.awaitAll().mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
        } ?: emptyMap()
        // A failed website list becomes empty here, so the panel list alone is reconciled.
        reconcile(runCatching { website.getOrThrow() }
            .onFailure { log.warn("Website server list unavailable: {}", it.toString()) }
            .getOrDefault(emptyList()), panel, states)
    }

    /** Eggs the add-a-server form may offer: only the Minecraft ones. */
    suspend fun minecraftEggs(): List<Egg> = hosting {
        startup.eggs().filter { isMinecraftEgg(it) }
    }

    /**
     * Sends a power signal and returns the confirmation message. A signal
     * sent through the panel has no message, so it returns null.
     */
    suspend fun power(server: CloudServer, signal: String): String? {
        val panel = panelPower
        // A server with a website id always uses the website API, even when a panel callback
        // exists.
        if (server.id == null && panel != null) {
            // A server without a website id is powered through the panel.
            hosting { panel(server.identifier, signal) }
            return null
        }
        // Throws NoSuchElementException when the signal matches no PowerSignal wire value.
        return hosting { servers.power(server.apiId, PowerSignal.entries.first { it.wire == signal }).message }
    }

    /**
     * Provisions a Free server on the quota backend. A 409 or 403 whose
     * message mentions "free" means the Free server is already taken.
     */
    suspend fun createFreeServer(name: String, eggId: Int, region: String?): CloudServer =
        hosting {
            try {
                CloudServer.of(
                    billing.createServer(name, eggId, region, "quota", null, 3584, 200, 5_120, null),
                )
            } catch (e: com.allavel.launcher.features.cloud.api.CloudApiException) {
                // This catch runs inside hosting, so it sees the raw client exception. Other
                // statuses are rethrown and then mapped by hosting.
                if ((e.status == 409 || e.status == 403) &&
                    e.serverMessage.contains("free", ignoreCase = true)
                ) throw FreeServerLimitException(e.serverMessage)
                throw e
            }
        }

    suspend fun startup(server: CloudServer): Startup =
        hosting { startup.get(server.apiId) }

    /**
     * The 404 check only works because hosting maps errors to AllavelApiException inside the try.
     */
    suspend fun listFiles(server: CloudServer, directory: String): List<RemoteFile>? {
        CloudPluginPaths.requireDirectory(directory)
        return try {
            hosting { files.list(server.apiId, directory) }
        } catch (e: AllavelApiException) {
            // A missing directory is not an error, only nothing to list.
            if (e.status == 404) null else throw e
        }
    }

    suspend fun downloadFile(
        server: CloudServer,
        path: String,
        target: Path,
        maxBytes: Long,
    ) {
        CloudPluginPaths.requireFile(path)
        try {
            // use closes the stream before the catch deletes the file.
            withContext(Dispatchers.IO) { target.outputStream() }.use { out ->
                hosting { files.download(server.apiId, path, out, maxBytes) }
            }
        } catch (e: Throwable) {
            // Never leave a partial file behind.
            withContext(Dispatchers.IO) { target.deleteIfExists() }
            throw e
        }
    }

    suspend fun uploadFile(server: CloudServer, path: String, local: Path) {
        CloudPluginPaths.requireFile(path)
        // A missing local file fails here, before any request is sent.
        if (withContext(Dispatchers.IO) { local.fileSize() } == 0L) {
            // An empty local file is never uploaded over the remote one.
            throw IOException("Refusing to upload an empty file")
        }
        hosting { files.upload(server.apiId, path, local) }
    }

    /** Renames a file by moving it; both paths are validated first. */
    suspend fun renameFile(server: CloudServer, from: String, to: String) {
        hosting {
            files.move(
                server.apiId,
                CloudPluginPaths.requireFile(from),
                CloudPluginPaths.requireFile(to),
            )
        }
    }

    /** Creates the `plugins/disabled` folder. */
    suspend fun createDisabledFolder(server: CloudServer) {
        hosting {
            files.mkdir(server.apiId, "plugins", "disabled")
        }
    }

    suspend fun deleteFile(server: CloudServer, path: String) {
        CloudPluginPaths.requireFile(path)
        hosting {
            // "plugins/Foo.jar" is sent as directory "plugins" with the single name "Foo.jar".
            files.delete(
                server.apiId,
                path.substringBeforeLast('/'),
                listOf(path.substringAfterLast('/')),
            )
        }
    }

    /** Reads a public Cloud API endpoint as text. */
    private suspend fun publicText(segments: Array<String>): String =
        client.call(CloudClient.Call(HttpMethod.Get, apiPath(*segments))).body

    private suspend fun <T> hosting(block: suspend () -> T): T =
        try {
            block()
        } catch (e: CloudApiException) {
            throw hostingError(e)
        }

    /**
     * Inline so the block can make suspend calls from the calling coroutine. IOExceptions thrown
     * by the parsers pass through unchanged, while CloudApiException is left for the caller to
     * map.
     */
    private inline fun <T> readable(block: () -> T): T =
        try {
            block()
        } catch (e: SerializationException) {
            throw IOException("The Cloud API sent an answer the launcher could not read.", e)
        } catch (e: IllegalArgumentException) {
            // An answer that parses but breaks the expected shape is a read failure too.
            throw IOException("The Cloud API sent an answer the launcher could not read.", e)
        }

    companion object {
        /** Default panel origin. */
        const val PANEL_URL: String = "https://panel.hosting.example"

        private val MINECRAFT_WORDS = Regex(
            "minecraft|paper|purpur|spigot|bukkit|forge|fabric|quilt|vanilla|sponge|folia|" +
                "pufferfish|bedrock|nukkit|mohist|arclight|modpack",
            RegexOption.IGNORE_CASE,
        )
        private val NOT_MINECRAFT = Regex(
            "velocity|bungee|waterfall|proxy|discord|bot|python|node|java app|database|mysql|redis",
            RegexOption.IGNORE_CASE,
        )

        /**
         * An egg counts as Minecraft when the website tags it Minecraft or its
         * name or slug mentions a Minecraft server type, unless the name or
         * slug names a proxy, bot or other non-Minecraft software.
         */
        fun isMinecraftEgg(egg: Egg): Boolean {
            val text = "${egg.name} ${egg.slug.orEmpty()}"
            // The exclusion runs first, so an egg tagged Minecraft but named after a proxy is
            // still rejected.
            if (text.contains(NOT_MINECRAFT)) return false
            return egg.category.equals("Minecraft", ignoreCase = true) ||
                text.contains(MINECRAFT_WORDS)
        }

        /** Maps the client's errors to the runtime's public types. */
        fun hostingError(e: CloudApiException): Exception = when {
            // 401 is checked first, so it wins over the hibernated and too-large types.
            e.status == 401 -> CloudAccessNotEnabledException()
            e is CloudHibernatedException -> CloudServerAsleepException()
            // 64 MiB when the service names no limit.
            e is CloudTooLargeException -> CloudFileTooLargeException(
                e.limit ?: 67_108_864L,
            )
            else -> com.allavel.launcher.auth.allavel.AllavelApiException(e.status, e.code, e.serverMessage)
        }

        private fun obj(e: JsonElement?): JsonObject? = e as? JsonObject
        private fun str(o: JsonObject, key: String): String? =
            (o[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull
        private fun int(o: JsonObject, key: String): Int? =
            (o[key] as? JsonPrimitive)?.run { intOrNull ?: doubleOrNull?.toInt() ?: contentOrNull?.toDoubleOrNull()?.toInt() }
        private fun dbl(o: JsonObject, key: String): Double? =
            (o[key] as? JsonPrimitive)?.run { doubleOrNull ?: contentOrNull?.toDoubleOrNull() }
        private fun bool(o: JsonObject, key: String): Boolean? =
            (o[key] as? JsonPrimitive)?.booleanOrNull

        fun parsePlans(json: String): List<CloudPlan> {
            val root = launcherJson.parseToJsonElement(json).jsonObject
            val plans = root["plans"]?.jsonArray ?: throw IOException("Plans response has no 'plans'")
            // Entries that are not objects are dropped rather than failing the list.
            return plans.mapNotNull { obj(it) }.map { p ->
                val limits = obj(p["limits"])
                val features = obj(p["feature_limits"])
                val pricing = obj(p["pricing"])
                // monthly_usd wins, then price_cents divided by 100, so 499 cents gives 4.99. With
                // neither, the price is 0.0.
                val monthly = pricing?.let { dbl(it, "monthly_usd") ?: dbl(it, "price_cents")?.let { c -> c / 100 } } ?: 0.0
                // The sale price is read only when is_on_sale is true, so a stale sale_monthly_usd
                // is ignored.
                val onSale = pricing?.let { bool(it, "is_on_sale") == true } ?: false
                CloudPlan(
                    slug = str(p, "slug") ?: str(p, "name")?.lowercase().orEmpty(),
                    name = str(p, "name") ?: str(p, "slug").orEmpty(),
                    tagline = str(p, "tagline").orEmpty(),
                    badge = str(p, "badge"),
                    tier = str(p, "tier").orEmpty(),
                    memoryMb = limits?.let { int(it, "memory_mb") } ?: 0,
                    cpuPercent = limits?.let { int(it, "cpu_percent") } ?: 0,
                    storageMb = limits?.let { int(it, "storage_mb") } ?: 0,
                    backups = features?.let { int(it, "backups") },
                    databases = features?.let { int(it, "databases") },
                    monthlyUsd = monthly,
                    saleMonthlyUsd = if (onSale) pricing?.let { dbl(it, "sale_monthly_usd") } else null,
                    perks = p["perks"]?.jsonArray?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
                )
            }
        }

        /**
         * The panel's plan catalog with its fixed prices, plus the first-month
         * discount when the panel marks it active.
         */
        fun parsePanelPricing(json: String): PanelPricing {
            val root = launcherJson.parseToJsonElement(json).jsonObject
            val plans = root["plans"]?.jsonArray ?: throw IOException("Panel pricing has no 'plans'")
            // The discount is null unless is_active is exactly true.
            val discount = obj(root["first_month_discount"])
                ?.takeIf { bool(it, "is_active") == true }
                ?.let { int(it, "discount_percentage") }
            return PanelPricing(
                plans.mapNotNull { obj(it) }.map { p ->
                    val specs = obj(p["specs"])
                    val name = str(p, "name").orEmpty()
                    val free = bool(p, "is_free_tier") == true
                    CloudPlan(
                        slug = if (free) "free" else name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'),
                        name = name,
                        tagline = str(p, "description").orEmpty(),
                        badge = null,
                        tier = if (free) "free" else "",
                        memoryMb = specs?.let { int(it, "ram_mb") } ?: 0,
                        cpuPercent = specs?.let { int(it, "cpu_percentage") } ?: 0,
                        storageMb = specs?.let { int(it, "disk_mb") } ?: 0,
                        backups = specs?.let { int(it, "backups") },
                        databases = specs?.let { int(it, "databases") },
                        monthlyUsd = dbl(p, "price") ?: 0.0,
                        saleMonthlyUsd = null,
                        perks = emptyList(),
                    )
                },
                discount,
            )
        }

        /**
         * Website plans, with the panel price for any non-free plan the panel
         * also sells, matched by name and RAM. A sale price is kept only when
         * it is below the panel price.
         */
        fun mergePanelPrices(plans: List<CloudPlan>, panel: List<CloudPlan>): List<CloudPlan> =
            plans.map { website ->
                val match = panel.firstOrNull {
                    // Names match case-insensitively and RAM must be equal. The first panel match
                    // wins.
                    it.name.equals(website.name, ignoreCase = true) && it.memoryMb == website.memoryMb
                }
                // A free plan keeps its website price. A website sale of 4.00 survives a panel
                // price of 5.00, but is dropped against 3.50.
                if (match == null || website.isFree) website else website.copy(
                    monthlyUsd = match.monthlyUsd,
                    saleMonthlyUsd = website.saleMonthlyUsd?.takeIf { it < match.monthlyUsd },
                )
            }

        /**
         * Parses the flex rates. A missing rate fails as IOException rather
         * than pricing with zeros.
         */
        fun parseFlex(json: String): FlexRates {
            val pricing = obj(launcherJson.parseToJsonElement(json).jsonObject["pricing"])
                ?: throw IOException("Pricing response has no 'pricing'")
            val rates = obj(pricing["rates"])
                ?: throw IOException("Pricing response has no 'rates'")
            // Any rate that is missing or non-numeric throws. pricing() turns that into null
            // flexRates, never zero prices.
            return FlexRates(
                ramPerGbHourUsd = obj(rates["ram"])?.let { dbl(it, "pricePerGbHourlyUsd") }
                    ?: throw IOException("missing RAM rate"),
                cpuPer50PercentHourUsd = obj(rates["cpu"])?.let { dbl(it, "pricePer50CpuHourlyUsd") }
                    ?: throw IOException("missing CPU rate"),
                storagePerGbHourUsd = obj(rates["storage"])?.let { dbl(it, "pricePerGbHourlyUsd") }
                    ?: throw IOException("missing storage rate"),
                hoursPerMonth = int(pricing, "hoursPerMonth") ?: 730,
            )
        }

        /** Regions from the status payload's nodes; a region is available when
         *  any of its nodes is operational. */
        fun parseRegions(json: String): List<CloudRegion> {
            // A payload without nodes gives no regions rather than an error.
            val nodes = launcherJson.parseToJsonElement(json).jsonObject["nodes"]?.jsonArray
                ?: return emptyList()
            return nodes.mapNotNull { obj(it) }
                .groupBy { str(it, "region")?.uppercase().orEmpty() }
                .filterKeys { it.isNotEmpty() }
                .map { (code, regionNodes) ->
                    CloudRegion(code, operational = regionNodes.any { str(it, "health") == "operational" })
                }
                .sortedBy { it.code }
        }

        data class PanelPricing(
            val plans: List<CloudPlan>,
            /** Percentage off the first monthly term, only when the promotion
             *  is active on the panel side. */
            val firstMonthDiscountPercent: Int?,
        )
    }
}
