package com.allavel.launcher.core.settings

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.update.SemVer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The published, server-driven beta feature flags; [current] holds the latest set. */
object RemoteFlags {

    private val _current = MutableStateFlow(RemoteFlagSet())
    val current: StateFlow<RemoteFlagSet> = _current.asStateFlow()

    /** Publishes a fetched flag set. */
    fun apply(set: RemoteFlagSet) {
        // Replaces the whole set. Collectors are not notified when the new set equals the current
        // one.
        _current.value = set
    }

    /**
     * Keyed by the same string that is hashed. Entries are never evicted. A racing getOrPut may
     * hash twice but always stores the same value.
     */
    private val buckets = ConcurrentHashMap<String, Int>()

    /**
     * This install's stable bucket in `[0,100)` for [featureId]. SHA-256 of `"$installId:$featureId"`,
     * first 4 bytes big-endian, modulo 100. Independent per feature; deterministic across runs.
     */
    fun bucket(installId: String, featureId: String): Int = buckets.getOrPut("$installId:$featureId") {
        // A fresh digest per call, because MessageDigest instances are not thread-safe and this
        // may run concurrently.
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest("$installId:$featureId".toByteArray(Charsets.UTF_8))
        // Masking each byte with 0xFF stops sign extension, so n is in [0, 2^32) and never
        // negative. Bytes 00 00 01 2C give 300, so the bucket is 0.
        val n = ((hash[0].toLong() and 0xFF) shl 24) or
            ((hash[1].toLong() and 0xFF) shl 16) or
            ((hash[2].toLong() and 0xFF) shl 8) or
            (hash[3].toLong() and 0xFF)
        (n % 100).toInt()
    }

    /** The flag for [featureId] if it applies to [version], else null (a flag for another version doesn't apply). */
    private fun applicable(set: RemoteFlagSet, featureId: String, version: String): RemoteFlag? {
        val flag = set.flags[featureId] ?: return null
        // A null untilVersion means the flag applies to every version.
        return if (flag.untilVersion == null || SemVer.isNewer(flag.untilVersion, version)) flag else null
    }

    /** True if a kill-switch on [featureId] has fired for this install on [version] — the independent off-trigger. */
    fun killed(
        set: RemoteFlagSet,
        featureId: String,
        installId: String,
        version: String = AppInfo.version,
    ): Boolean {
        val flag = applicable(set, featureId, version) ?: return false
        val kill = flag.killPercent ?: return false
        // Strict less-than: a kill percent of 10 fires for buckets 0–9, 0 never fires, and 100
        // always fires.
        return bucket(installId, featureId) < kill
    }

    /**
     * The single decision for whether [featureId] is active. No applicable flag → [local]. A kill-switch
     * above this install's bucket forces it off. Otherwise [local] keeps it on, and a beta install in early
     * access that hasn't turned it off ([turnedOff] false) gets it when its bucket is below the enable percentage.
     */
    fun decide(
        set: RemoteFlagSet,
        featureId: String,
        beta: Boolean,
        installId: String,
        version: String,
        local: Boolean,
        earlyAccess: Boolean,
        turnedOff: Boolean,
    ): Boolean {
        val flag = applicable(set, featureId, version) ?: return local
        val bucket = bucket(installId, featureId)
        // Checked before [local], so a fired kill-switch turns off even a feature that is on
        // locally.
        flag.killPercent?.let { if (bucket < it) return false }   // emergency fire → hard off, no escape
        if (local) return true                                    // default-ON stays on
        return beta && earlyAccess && !turnedOff &&
            (flag.enablePercent?.let { bucket < it } == true)     // gradual rollout
    }
}
