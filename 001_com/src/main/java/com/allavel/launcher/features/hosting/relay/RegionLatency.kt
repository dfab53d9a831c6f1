package com.allavel.launcher.features.hosting.relay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Latency measurement + fair-region selection for the managed relay.
 *
 * Latency is measured as the **TCP connect time to the relay port** (7000). A connect that
 * fails or times out yields no sample. Raw TCP is an imprecise RTT proxy (3-way handshake +
 * first-use costs) but is *consistent*, which is all fair-region selection needs.
 *
 * The fair region minimizes the **worst-case** member latency (so the group isn't penalized
 * so one member gets a great ping while another gets a terrible one); ties break on the sum.
 */
object RegionLatency {

    const val PORT = 7000
    private const val TIMEOUT_MS = 2000

    /** Measure each region concurrently, taking the median of [samples] TCP-connect times. An
     *  unroutable / empty host yields null (the region is excluded from "fairest"). */
    suspend fun measure(
        regions: List<RelayRegion>,
        samples: Int = 3,
        connect: (host: String, port: Int) -> Long? = ::connectMillis,
    ): List<RegionPing> = coroutineScope {
        regions.map { r ->
            async(Dispatchers.IO) {
                // A blank host never calls connect, so its ping is null. Samples within one region
                // run one after another, so each region can take up to samples × 2 s.
                val times = (1..samples).mapNotNull { if (r.host.isBlank()) null else connect(r.host, PORT) }
                // Median is the middle of the sorted samples. [40, 12, 25] sorts to [12, 25, 40],
                // and index 1 gives 25. With two samples the upper one is taken. No samples gives
                // null.
                RegionPing(r, times.sorted().getOrNull(times.size / 2))
            }
        }.awaitAll()
    }

    /** A single TCP-connect RTT in ms, or null on refusal/timeout (peer unreachable). */
    fun connectMillis(host: String, port: Int): Long? = runCatching {
        Socket().use { s ->
            val t0 = System.nanoTime()
            s.connect(InetSocketAddress(host, port), TIMEOUT_MS)
            (System.nanoTime() - t0) / 1_000_000
        }
    }.getOrNull()

    /**
     * The fairest region. [mine] is this side's measured regions (region → ms or null);
     * [friends] are the friends' maps. A region is viable only if it's measured and healthy
     * locally; friends that have no latency for it are left out of its figures. Among viable
     * regions, minimizes the worst-case latency, ties on the sum. Null only if no region is viable.
     */
    fun fairest(
        mine: Map<String, Long?>,
        friends: List<Map<String, Long?>>,
        healthy: Set<String> = mine.keys,
    ): FairRegion? {
        // Worst case is compared first, then the sum. A with [30, 90] loses to B with [60, 70]
        // because 70 < 90.
        return mine.entries
            .mapNotNull { (id, m) ->
                val own = m ?: return@mapNotNull null
                if (id !in healthy) return@mapNotNull null
                // Friends with a missing or null entry are dropped, so the count in FairRegion can
                // be below friends.size + 1.
                val foreign = friends.mapNotNull { it[id] }
                id to listOf(own) + foreign
            }
            .minWithOrNull(
                compareBy<Pair<String, List<Long>>>({ (_, lats) -> lats.max() }, { (_, lats) -> lats.sum() })
            )
            ?.let { (id, lats) -> FairRegion(id, lats.max(), lats.size) }
    }

    /** Equirectangular projection of a region's lon/lat onto a [width]×[height] map, so the
     *  map can place a dot. (x from −180..180 → 0..width; y from 90..−90 → 0..height.) */
    fun mapPosition(region: RelayRegion, width: Float, height: Float): Pair<Float, Float> {
        val x = ((region.lon.toFloat() + 180f) / 360f) * width
        // Latitude is subtracted from 90 because screen y grows downward. Lon 0, lat 0 on a
        // 360×180 map gives (180, 90).
        val y = ((90f - region.lat.toFloat()) / 180f) * height
        return x to y
    }
}
