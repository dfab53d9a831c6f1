package com.allavel.launcher.features.hosting.relay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Mesure la latence de CHAQUE relai (en parallèle, mesures répétées → médiane) et détermine la
 * région "la plus juste" pour un groupe : celle qui minimise la latence max, puis la latence
 * totale. La fonction pure [fairest] calcule ensuite le choix commun, déterministe et identique
 * pour tous à partir des mesures de chaque membre.
 */
object RegionLatency {

    /** Port TCP sondé sur chaque relai pour mesurer la latence. */
    const val PORT = 7000
    private const val TIMEOUT_MS = 2000

    /** Ping toutes les [regions] : [samples] connexions TCP, retient la médiane (null si toutes échouent). */
    suspend fun measure(
        regions: List<RelayRegion>,
        samples: Int = 3,
        connect: (host: String, port: Int) -> Long? = ::connectMillis,
    ): List<RegionPing> = coroutineScope {
        regions.map { r ->
            async(Dispatchers.IO) {
                // A blank host is never probed, so its ping is null.
                val times = (1..samples).mapNotNull { if (r.host.isNotBlank()) connect(r.host, PORT) else null }
                // Takes the upper middle of the sorted times: [40, 55, 90] gives 55, [40, 90]
                // gives 90, and no successful sample gives null.
                RegionPing(r, times.sorted().getOrNull(times.size / 2))
            }
        }.awaitAll()
    }

    fun connectMillis(host: String, port: Int): Long? = runCatching {
        Socket().use { s ->
            val t = System.nanoTime()
            // Failures such as a timeout or an unknown host become null. The timing also includes
            // name resolution done by InetSocketAddress.
            s.connect(InetSocketAddress(host, port), TIMEOUT_MS)
            (System.nanoTime() - t) / 1_000_000
        }
    }.getOrNull()

    /**
     * Région optimale "juste" = celle qui pénalise le moins possible le membre le plus défavorisé.
     * [mine]/[friends] : region id → ms (mesures du groupe). [healthy] : régions routables ;
     * par défaut, toutes les régions de [mine].
     */
    fun fairest(
        mine: Map<String, Long?>,
        friends: List<Map<String, Long?>>,
        healthy: Set<String> = mine.keys,
    ): FairRegion? {
        // A friend with no measurement for a region is left out of its max and sum. The pair's
        // second value counts the members who did measure it.
        val candidates = mine.entries
            .filter { it.value != null && it.key in healthy }
            .map { (region, myMs) ->
                val all = listOf(myMs!!) + friends.mapNotNull { it[region] }
                // compareBy croissant : plus petit max d'abord, puis plus petite somme.
                Triple(region, all.max(), all.sum()) to all.size
            }
        // A tie on both max and sum keeps the first region in map iteration order.
        val best = candidates.minWithOrNull(compareBy({ it.first.second }, { it.first.third }))
            ?: return null
        return FairRegion(best.first.first, best.first.second, best.second)
    }

    /** Position d'un pin sur une carte monde équirectangulaire (lon→x, lat→y), dans un cadre [width]×[height]. */
    fun mapPosition(region: RelayRegion, width: Float, height: Float): Pair<Float, Float> =
        ((region.lon.toFloat() + 180f) / 360f * width) to ((90f - region.lat.toFloat()) / 180f * height)
}
