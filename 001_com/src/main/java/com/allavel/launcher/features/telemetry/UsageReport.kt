package com.allavel.launcher.features.telemetry

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.features.aiassist.crash.CrashAnalyzer
import com.allavel.launcher.features.aiassist.crash.CrashFinding
import com.allavel.launcher.features.perf.benchmark.BenchmarkResult
import com.allavel.launcher.features.perf.benchmark.BenchmarkRunner
import com.allavel.launcher.game.loaders.LoaderType
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Pure clamping/bucketing helpers turning already-resolved launch data into
 * coarse wire buckets. Any out-of-contract input collapses to `"other"` rather
 * than being serialized as-is, and [fit] trims the body towards [MAX_BODY_BYTES].
 */
object UsageReport {
    /** Client-side cap on launch summaries kept per submission. */
    const val MAX_LAUNCHES = 10

    /** Per-feature counter upper bound. Counts above this clamp here, never drop. */
    const val MAX_FEATURE_COUNT = 50

    /** Client-side body cap in bytes; [fit] enforces it by pruning launches. */
    const val MAX_BODY_BYTES = 4096


    /**
     * "1.20.4" and "1.8" pass; "1.20.4-pre1" or a three-digit part becomes `other`.
     */
    private val MC_VERSION = Regex("""^\d{1,2}\.\d{1,2}(\.\d{1,2})?$""")

    /**
     * Exactly three numeric parts: "1.2.3" passes, "1.2" and "1.2.3-beta" do not.
     */
    private val APP_VERSION = Regex("""^\d{1,3}\.\d{1,3}\.\d{1,3}$""")

    /**
     * Crash report files larger than this are classified `other` without being read.
     */
    private const val MAX_REPORT_BYTES = 2L * 1024 * 1024

    /** The MC version if it is a plain `x.y(.z)` release shape, else `other`. */
    fun mcVersion(raw: String?): String = if (raw != null && MC_VERSION.matches(raw)) raw else "other"

    /** The launcher's own `x.y.z` release version, else `other` (never a pre-release). */
    fun appVersion(raw: String?): String = if (raw != null && APP_VERSION.matches(raw)) raw else "other"

    /** The client's OS family bucket. */
    fun os(os: OsFamily): UsageOs = when (os) {
        // Exhaustive over OsFamily, so a new family will not compile until it is mapped.
        OsFamily.WINDOWS -> UsageOs.windows
        OsFamily.MACOS -> UsageOs.macos
        OsFamily.LINUX -> UsageOs.linux
    }

    /** The installer channel; unknown/absent → `other`. */
    fun installer(channelId: String?): UsageInstaller =
        UsageInstaller.entries.firstOrNull { it.name == channelId } ?: UsageInstaller.other

    /**
     * Matches the loader's id against the bucket names; a null type or unknown id gives `other`.
     */
    fun loader(type: LoaderType?): UsageLoader =
        UsageLoader.entries.firstOrNull { it.name == type?.id } ?: UsageLoader.other

    /** A wire feature name if it is one of the fixed features, else null (dropped). */
    fun feature(id: String): UsageFeature? = UsageFeature.entries.firstOrNull { it.name == id }

    /**
     * Bucket a benchmark `avgDeltaPercent` into the [UsageBench] scale:
     * `< -5` worse, `< 5` same, `< 15` up_5, `< 30` up_15, `< 50` up_30, `>= 50` up_50.
     * Null or non-finite input gives null.
     */
    fun bench(avgDeltaPercent: Double?): UsageBench? {
        // NaN fails every `<` test and would land in up_50 without this guard; infinities are
        // rejected the same way.
        if (avgDeltaPercent == null || !avgDeltaPercent.isFinite()) return null
        return when {
            // Bounds are exclusive on the upper side: -5 gives same, 5 gives up_5, 49.9 gives
            // up_30.
            avgDeltaPercent < -5 -> UsageBench.worse
            avgDeltaPercent < 5 -> UsageBench.same
            avgDeltaPercent < 15 -> UsageBench.up_5
            avgDeltaPercent < 30 -> UsageBench.up_15
            avgDeltaPercent < 50 -> UsageBench.up_30
            else -> UsageBench.up_50
        }
    }

    /**
     * The paired benchmark for this launch, attributed only when the pair's `after` run
     * started at or after [sessionStart]. Returns null without a session start, without a
     * pair, or when the pair is not comparable.
     */
    fun benchOf(
        runs: List<BenchmarkResult>,
        appliedAt: Long?,
        sessionStart: Long?,
    ): UsageBench? {
        if (sessionStart == null) return null
        val pair = BenchmarkRunner.pick(runs, appliedAt) ?: return null
        // An `after` run that started before this session belongs to an earlier launch and is not
        // attributed here.
        if (pair.after.startedAt < sessionStart) return null
        val comp = BenchmarkRunner.compare(pair)
        return if (comp.comparable) bench(comp.avgDeltaPercent) else null
    }

    /** Coarse crash category from the analyzer's first structured finding (never a message). */
    internal fun crashCategory(findings: List<CrashFinding>): UsageCrash = when (findings.firstOrNull()) {
        is CrashFinding.MissingDependency -> UsageCrash.missing_dependency
        is CrashFinding.MixinFailure -> UsageCrash.mixin_failure
        is CrashFinding.IncompatibleMods -> UsageCrash.incompatible_mods
        is CrashFinding.JavaMismatch -> UsageCrash.java_mismatch
        is CrashFinding.OutOfMemory -> UsageCrash.out_of_memory
        is CrashFinding.DuplicateMods -> UsageCrash.duplicate_mods
        // Empty findings give `other`, the same as an unmapped finding type.
        null -> UsageCrash.other
        else -> UsageCrash.other
    }

    /**
     * Crash category read from a crash report file (null, oversized, unreadable, or
     * unanalyzable → `other`, never a throw): the size cap is checked first - a report
     * larger than [MAX_REPORT_BYTES] is treated as `other` without being read - then only
     * the coarse category survives; the raw text is never sent.
     */
    fun crashCategory(reportFile: Path?): UsageCrash {
        if (reportFile == null) return UsageCrash.other
        return runCatching {
            // The size check comes before the read, so a large file is never loaded. A missing
            // file makes Files.size throw, and runCatching turns that into `other`.
            if (Files.size(reportFile) > MAX_REPORT_BYTES) return@runCatching UsageCrash.other
            crashCategory(CrashAnalyzer.analyze(Files.readString(reportFile), emptyList()))
        }.getOrDefault(UsageCrash.other)
    }

    /**
     * Read the per-launch config facts from the client's config JSON. Only a literal
     * JSON boolean counts, and a missing, blank or garbled config gives the default facts.
     */
    fun parseConfig(text: String?): ClientConfigFacts {
        if (text.isNullOrBlank()) return ClientConfigFacts()
        val modules = runCatching {
            // A root that is not a JSON object makes jsonObject throw, and a `modules` that is not
            // an object gives null; both yield the default facts.
            launcherJson.parseToJsonElement(text).jsonObject["modules"]
                ?.let { it as? JsonObject }
        }.getOrNull() ?: return ClientConfigFacts()  // garbled / not a JSON object
        // `as? JsonPrimitive` + isString: a string is NOT a boolean, so `"enabled": "false"`
        // or `"telemetry": "false"` is ignored rather than read as a boolean.
        fun bool(obj: JsonObject?, key: String): Boolean? {
            val prim = obj?.get(key) as? JsonPrimitive ?: return null
            // booleanOrNull accepts only true/false content, so a number such as 1 also gives
            // null.
            return if (prim.isString) null else prim.booleanOrNull
        }
        val general = modules["general"]?.let { it as? JsonObject }
        // A module counts as enabled only when its `enabled` is a literal true; absent, string or
        // non-object entries leave it out.
        val enabled = UsageModule.entries.filter { bool(modules[it.name]?.let { o -> o as? JsonObject }, "enabled") == true }
        // `?: true`: a missing key OR a non-literal value keeps telemetry on - only a literal
        // `false` disables it.
        return ClientConfigFacts(
            enabled,
            bool(general?.get("settings")?.let { it as? JsonObject }, "telemetry") ?: true,
        )
    }

    /**
     * One launch summary. Modules are only reported for the client (deduplicated and
     * sorted); a crashed launch without a category is reported as `other`, and a launch
     * that did not crash carries no category.
     */
    fun launch(
        version: String?,
        loader: UsageLoader,
        withClient: Boolean,
        modules: List<UsageModule>,
        crashed: Boolean,
        crashKind: UsageCrash?,
        perfSet: Boolean,
        bench: UsageBench?,
    ): UsageLaunch {
        // When crashed is false any passed crash category is discarded.
        return UsageLaunch(
            mcVersion(version),
            loader,
            withClient,
            if (withClient) modules.distinct().sortedBy { it.name } else emptyList(),
            crashed,
            if (crashed) crashKind ?: UsageCrash.other else null,
            perfSet,
            bench,
        )
    }

    /** The exact wire string. Kept pure (no IO) so the size contract is unit-checked without a client. */
    fun encode(body: UsageBody): String = launcherJson.encodeToString(UsageBody.serializer(), body)

    /**
     * Enforce the client-side size contract before anything is sent: drop non-positive
     * counters and clamp the rest to [MAX_FEATURE_COUNT] (never drop), keep only the
     * last [MAX_LAUNCHES] launches, and - while the encoded body still exceeds
     * [MAX_BODY_BYTES] - drop the first remaining launch until it fits or none are left.
     */
    fun fit(body: UsageBody): UsageBody {
        // Zero and negative counts are dropped, and a count of 75 is sent as 50.
        val features = body.features
            .filterValues { it >= 1 }
            .mapValues { it.value.coerceAtMost(MAX_FEATURE_COUNT) }
            // Sort for a canonical wire form.
            .toSortedMap()
        // takeLast keeps the tail, so with 14 launches the first 4 are discarded before any size
        // check.
        var cut = body.copy(features = features, launches = body.launches.takeLast(MAX_LAUNCHES))
        // Size is measured in encoded bytes, not characters, and the body is re-encoded after
        // every drop. Oldest launches go first. If the features alone exceed the cap, the loop
        // stops with no launches and the body can still be over it.
        while (cut.launches.isNotEmpty() && encode(cut).toByteArray().size > MAX_BODY_BYTES) {
            cut = cut.copy(launches = cut.launches.drop(1))
        }
        return cut
    }
}
