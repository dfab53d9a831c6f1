/*
 * Runs a crash bisection on a clone of an instance. plan scans the instance's mod jars, builds a
 * ModGraph from the enabled ones and counts the disabled ones. run creates a clone, and for each
 * trial chosen by BisectEngine it renames jars in the clone's mods folder, clears old crash
 * reports and test-launches the clone. Each outcome becomes a Verdict, but a failed launch aborts
 * the run. The clone is discarded in a finally block, so it is removed even when the engine or a
 * launch throws.
 */
package com.allavel.launcher.features.testlab.bisect

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.game.launch.TestLaunchStep
import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceClones
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Builds the [ModGraph] from the installed mods, drives [BisectEngine] with a test launch of a
 * clone, and discards the clone at the end whether the run finished or failed.
 */
class CrashBisect(
    private val content: InstanceContent,
    private val clones: InstanceClones,
    private val gameDir: (String) -> Path,
    private val step: TestLaunchStep,
) {

    suspend fun plan(instance: Instance): BisectPlan = withContext(Dispatchers.IO) {
        // Jars without a sha1 are left out of both the graph and the disabled count.
        val jars = content.scan(instance.id).files
            .filter { it.kind == ContentKind.MODS && it.sha1 != null }
        val enabled = jars.filter { it.enabled }
        val graph = ModGraph(enabled.map { node(it) })
        // Only enabled jars become nodes. setEnabled walks graph.nodes alone, so jars the user had
        // disabled stay disabled in every trial.
        BisectPlan(graph, jars.count { !it.enabled })
    }

    suspend fun run(instance: Instance, onLive: (BisectLive) -> Unit): BisectReport {
        val t0 = System.currentTimeMillis()
        val plan = plan(instance)
        // Created before the try, so if creation throws there is no clone to discard.
        val clone = clones.create(instance)
        return try {
            val mods = gameDir(clone.id).resolve(ContentKind.MODS.folder)
            val durations = mutableListOf<Long>()
            var lastProgress: BisectProgress? = null
            var lastFailure: TestOutcome? = null

            val engine = BisectEngine(
                graph = plan.graph,
                test = { trial ->
                    withContext(Dispatchers.IO) {
                        setEnabled(mods, plan.graph, plan.graph.closure(trial))
                        // Clear crash reports left over from the previous trial.
                        FileTrees.deleteRecursively(gameDir(clone.id).resolve("crash-reports"))
                    }
                    val start = System.currentTimeMillis()
                    val outcome = step.test(clone) { status ->
                        lastProgress?.let { onLive(BisectLive(it, status, eta(durations, it))) }
                    }
                    durations += System.currentTimeMillis() - start
                    when (outcome) {
                        // A failed launch is not a verdict; propagate it to the caller.
                        is TestOutcome.Failed -> throw UserFacingException(outcome.error)
                        is TestOutcome.Reached -> Verdict(false)
                        is TestOutcome.Crashed -> { lastFailure = outcome; Verdict(true) }
                        is TestOutcome.Timeout -> { lastFailure = outcome; Verdict(true, timedOut = true) }
                    }
                },
                onProgress = { p -> lastProgress = p; onLive(BisectLive(p, null, eta(durations, p))) },
            )
            // lastFailure is read after engine.run returns, so it holds the most recent Crashed or
            // Timeout outcome, or null if no trial failed.
            BisectReport(
                result = engine.run(),
                graph = plan.graph,
                lastFailure = lastFailure,
                durationMs = System.currentTimeMillis() - t0,
            )
        } finally {
            clones.discard(clone.id)
        }
    }

    /**
     * The ETA is the average launch time multiplied by remaining plus one. For example, launches
     * of 40000 and 60000 ms with remaining 3 give 50000 × 4 = 200000 ms. The result is null until
     * the first launch finishes.
     */
    private fun eta(durations: List<Long>, progress: BisectProgress): Long? =
        if (durations.isEmpty()) null else (durations.average().toLong() * (progress.remaining + 1))

    companion object {
        /** Identity and deps as read from the jar's metadata, with the filename as fallback. */
        fun node(f: ContentFile): ModNode {
            // When meta is null, provides falls back to a single file: id and requires is empty.
            val meta = ModMetadata.read(f.path)
            return ModNode(
                key = f.baseName,
                title = f.match?.title?.takeIf { it.isNotBlank() }
                    ?: f.curseforge?.title?.takeIf { it.isNotBlank() }
                    ?: meta?.name?.takeIf { it.isNotBlank() }
                    ?: f.baseName.removeSuffix(".jar"),
                provides = meta?.ids ?: setOf("file:${f.baseName}"),
                requires = meta?.requires ?: emptySet(),
            )
        }

        /**
         * Renames every jar outside [enabled] to `key.disabled` and renames disabled jars
         * inside [enabled] back to their key.
         */
        fun setEnabled(mods: Path, graph: ModGraph, enabled: Set<String>) {
            for (node in graph.nodes) {
                val jar = mods.resolve(node.key)
                val disabled = mods.resolve("${node.key}.disabled")
                when {
                    // A jar is re-enabled only when the plain jar is absent and its .disabled file
                    // exists; if neither exists, the node is skipped.
                    node.key in enabled && !Files.exists(jar) && Files.exists(disabled) ->
                        Files.move(disabled, jar, StandardCopyOption.ATOMIC_MOVE)
                    // Disabling overwrites any stale .disabled file left from an earlier trial.
                    node.key !in enabled && Files.exists(jar) ->
                        Files.move(jar, disabled, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }
}
