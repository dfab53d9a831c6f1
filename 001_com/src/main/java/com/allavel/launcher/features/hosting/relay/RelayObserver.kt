/*
 * Decides whether an incoming connection passes the current relay rules and records each attempt.
 * When a connection ends, it closes the matching open event with its duration and byte counts.
 * Rules are read through a function on each call, so rule changes apply to later connections.
 */
package com.allavel.launcher.features.hosting.relay

import com.allavel.launcher.features.hosting.tunnel.ConnectionObserver

internal class RelayObserver(
    private val rules: () -> RelayRules,
    private val insights: ConnectionInsights,
    private val serverId: String,
) : ConnectionObserver {

    override val hasRules: Boolean get() = !rules().isEmpty

    override fun admit(remoteAddr: String?): Boolean {
        val r = rules()
        // An address with no parsable IP is admitted only when there are no rules.
        val ip = IpRanges.ipOf(remoteAddr) ?: return r.isEmpty
        val gate = insights
        val country = when {
            // Look the country up only when it is needed to decide or to record.
            r.blockedCountries.isNotEmpty() || gate.countriesOn() -> gate.geo?.current?.lookup(ip)
            else -> null
        }
        val blocked = gate.isBlocked(r, ip, country)
        // The country is stored only when country recording is on, even if it was looked up for
        // blocking.
        gate.record(
            serverId,
            ConnectionEvent(
                at = System.currentTimeMillis(),
                ip = ip,
                country = if (gate.countriesOn()) country else null,
                blocked = blocked,
                open = !blocked,
            ),
        )
        return !blocked
    }

    override fun closed(remoteAddr: String?, millis: Long, bytesFromPlayer: Long, bytesToPlayer: Long) {
        val ip = IpRanges.ipOf(remoteAddr) ?: return
        // Close the first entry that is still open for this IP.
        val flow = insights.flow(serverId)
        // Compare-and-set retries if another thread changed the list in between, so no concurrent
        // update is lost.
        while (true) {
            val current = flow.value
            val index = current.indexOfFirst { it.open && it.ip == ip }
            // With no open entry for this IP, the list is left unchanged, but a save is still
            // scheduled.
            if (index < 0) break
            val updated = current.toMutableList().also {
                it[index] = it[index].copy(
                    open = false,
                    millis = millis,
                    bytesIn = bytesFromPlayer,
                    bytesOut = bytesToPlayer,
                )
            }
            if (flow.compareAndSet(current, updated)) break
        }
        insights.scheduleSave(serverId)
    }
}
