package com.allavel.launcher.features.perf.benchmark

import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceIds
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.name
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lifecycle owner for instance benchmarks: one-shot arming, the JVM argument
 * handoff, result ingestion, and run history per instance.
 *
 * Armed benchmarks are one-shot and in-memory: the next launch carries the JVM
 * arguments and consumes the arm. State changes are published through [changes].
 */
class BenchmarkRunner(
    private val dir: Path,
) {
    /**
     * Instance id to the benchmark length in seconds, held until the next launch consumes it.
     */
    private val armed = ConcurrentHashMap<String, Int>()
    /**
     * Instance id to its pending report path, held from consume until ingest.
     */
    private val inFlight = ConcurrentHashMap<String, Path>()
    private val version = MutableStateFlow(0)

    /**
     * Only changes in the value matter; the number itself carries no meaning.
     */
    val changes: StateFlow<Int> = version.asStateFlow()

    /** Why an instance cannot be benchmarked right now, or null when it can. */
    fun refusal(instance: Instance): BenchmarkRefusal? =
        when {
            instance.minecraftVersion == UNSUPPORTED_VERSION ->
                BenchmarkRefusal.UNSUPPORTED_VERSION

            !instance.allavelClient -> BenchmarkRefusal.NO_CLIENT

            else -> null
        }

    fun arm(
        instance: Instance,
        seconds: Int = DEFAULT_SECONDS,
    ): BenchmarkRefusal? {
        refusal(instance)?.let { return it }
        if (!InstanceIds.isValid(instance.id)) return BenchmarkRefusal.NO_CLIENT
        // The duration is clamped, so 5 becomes 10 and 900 becomes 600.
        armed[instance.id] = seconds.coerceIn(10, 600)
        version.value++
        return null
    }

    fun disarm(instanceId: String) {
        if (armed.remove(instanceId) != null) version.value++
    }

    fun isArmed(instanceId: String): Boolean = armed.containsKey(instanceId)

    /**
     * Returns the JVM arguments to inject when the instance is armed
     * (consuming the arm), otherwise null.
     */
    fun consume(instanceId: String): List<String>? {
        // The arm is removed before the path check, so an id with no pending path still loses its
        // arm and gets no arguments.
        val seconds = armed.remove(instanceId) ?: return null
        val pending = pendingFile(instanceId) ?: return null
        // Failures here are ignored, and the JVM arguments are still returned.
        runCatching {
            Files.createDirectories(pending.parent)
            Files.deleteIfExists(pending) // never ingest a stale report
        }
        inFlight[instanceId] = pending
        version.value++
        return listOf(
            "-D$PROP_OUT=${pending.toAbsolutePath()}",
            "-D$PROP_SECONDS=$seconds",
        )
    }

    /**
     * Publishes a completed run file and returns the ingested result,
     * or null when there is no usable report.
     */
    fun ingest(instanceId: String): BenchmarkResult? {
        // Removing first means a launch is ingested at most once. A second call returns null even
        // if the file later appears.
        val pending = inFlight.remove(instanceId) ?: return null
        try {
            if (!Files.isRegularFile(pending)) return null
            val result =
                BenchmarkReport.parse(Files.readString(pending))
                    ?: run {
                        // The unparseable file is deleted so it can't be ingested later.
                        Files.deleteIfExists(pending) // partial or corrupt: not history
                        return null
                    }
            val target = free(pending.resolveSibling("${result.startedAt}.json"))
            Files.move(pending, target, StandardCopyOption.REPLACE_EXISTING)
            prune(pending.parent)
            return result
        } catch (_: Exception) {
            return null
        } finally {
            // Subscribers are notified on every ingest attempt, including ones that yield no
            // result.
            version.value++
        }
    }

    /** Runs of the instance, oldest first. Empty when unbenchmarked. */
    fun runs(instanceId: String): List<BenchmarkResult> {
        val dir = instanceDir(instanceId) ?: return emptyList()
        if (!Files.isDirectory(dir)) return emptyList()
        return runCatching {
            Files
                .list(dir)
                .use { stream ->
                    stream
                        .filter(::isRunFile)
                        .toList()
                }
        }.getOrDefault(emptyList())
            .mapNotNull { runCatching { BenchmarkReport.parse(Files.readString(it)) }.getOrNull() }
            .sortedBy { it.startedAt }
    }

    private fun instanceDir(instanceId: String): Path? {
        val safe = instanceId.takeIf(InstanceIds::isValid) ?: return null
        return dir.resolve(safe)
    }

    private fun pendingFile(instanceId: String): Path? = instanceDir(instanceId)?.resolve(PENDING)

    private fun free(wanted: Path): Path {
        // With "1700.json" taken, this tries "1700-1.json", "1700-2.json" and so on, so runs
        // sharing a start time are all kept.
        if (!Files.exists(wanted)) return wanted
        var n = 1
        while (true) {
            val candidate = wanted.resolveSibling(wanted.name.removeSuffix(".json") + "-$n.json")
            if (!Files.exists(candidate)) return candidate
            n++
        }
    }

    private fun prune(dir: Path) {
        val files =
            Files
                .list(dir)
                .use { stream ->
                    stream.filter(::isRunFile).toList()
                }.sortedBy { runCatching { Files.getLastModifiedTime(it).toMillis() }.getOrDefault(0L) }
        // Keeps the newest MAX_RUNS (20) files by modification time. Files whose time can't be
        // read sort as 0 and are deleted first.
        files.dropLast(MAX_RUNS).forEach { runCatching { Files.deleteIfExists(it) } }
    }

    /**
     * The pending file is excluded so an in-progress report is never listed as a run or pruned.
     */
    private fun isRunFile(path: Path): Boolean = path.name.endsWith(".json") && path.name != PENDING

    companion object {
        const val PROP_OUT = "allavel.benchmark.out"
        const val PROP_SECONDS = "allavel.benchmark.seconds"

        const val DEFAULT_SECONDS = 60
        const val MAX_RUNS = 20

        private const val PENDING = "pending.json"
        private const val UNSUPPORTED_VERSION = "1.8.9"

        /**
         * The pair to compare. With an [appliedAt] anchor: the newest run before
         * it against the newest run at or after it, when both sides exist.
         * Otherwise: the last two runs. Null below two runs.
         */
        fun pick(
            runs: List<BenchmarkResult>,
            appliedAt: Long?,
        ): BenchmarkPair? {
            val newestFirst = runs.sortedBy { it.startedAt }
            // An anchor of zero or below is treated the same as no anchor.
            if (appliedAt != null && appliedAt > 0) {
                val before = newestFirst.lastOrNull { it.startedAt < appliedAt }
                // Runs starting exactly at the anchor count as after it.
                val after = newestFirst.lastOrNull { it.startedAt >= appliedAt }
                if (before != null && after != null) {
                    return BenchmarkPair(before, after, byAppliedSet = true)
                }
            }
            if (newestFirst.size < 2) return null
            return BenchmarkPair(
                newestFirst[newestFirst.size - 2],
                newestFirst.last(),
                byAppliedSet = false,
            )
        }

        /**
         * Compares a pair. Mods added between the two runs are flagged only
         * for pairs anchored by an applied set.
         */
        fun compare(pair: BenchmarkPair): BenchmarkComparison {
            // Mod files present in the later run but not the earlier one.
            val added = pair.after.modFiles.toSet() - pair.before.modFiles.toSet()
            return BenchmarkReport.compare(pair.before, pair.after) { mod ->
                pair.byAppliedSet && mod in added
            }
        }
    }
}
