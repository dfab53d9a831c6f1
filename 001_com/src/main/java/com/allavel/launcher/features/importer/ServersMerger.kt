package com.allavel.launcher.features.importer

import com.allavel.launcher.features.servers.nbt.SavedServer

/**
 * Merges server lists: keeps existing servers and avoids adding an `ip`
 * that already exists, matching trimmed, case-insensitive, and with a
 * trailing default port (`:25565`) or dot ignored.
 */
object ServersMerger {
    /**
     * Example: " Host.Net.:25565" becomes "host.net".
     */
    fun key(ip: String): String =
        ip.trim().lowercase().removeSuffix(":25565").trimEnd('.')

    /**
     * Drops entries with a blank `ip` and collapses the rest to one entry
     * per [key], keeping the first occurrence in the original order.
     */
    fun dedupe(servers: List<SavedServer>): List<SavedServer> = servers
        .filter { it.ip.isNotBlank() }
        .distinctBy { key(it.ip) }

    fun merge(existing: List<SavedServer>, incoming: List<SavedServer>): Triple<List<SavedServer>, Int, Int> {
        val seen = HashSet(existing.map { key(it.ip) })
        val out = existing.toMutableList()
        var duplicates = 0
        for (s in incoming) {
            // Blank ips count as duplicates too; seen.add also catches repeats within incoming
            // itself.
            if (s.ip.isBlank() || !seen.add(key(s.ip))) {
                duplicates++
                continue
            }
            out += s
        }
        // Second value is the number added, third the number skipped.
        return Triple(out, out.size - existing.size, duplicates)
    }
}
