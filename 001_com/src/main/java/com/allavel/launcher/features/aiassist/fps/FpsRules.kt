/*
 * Detects likely causes of low frame rate from a game profile's gathered facts and offers fixes
 * for each. causes runs a fixed series of independent checks over the enabled mods, options
 * values, GPU name, memory, shader state, server lag and CPU cores. Each check that fires appends
 * an FpsCause with a severity and zero or more FpsFix entries, and the list is sorted by severity
 * at the end. The remaining functions read the latest log and shader configs for values of the
 * kind causes reads, or rewrite options text when a fix is applied.
 */
package com.allavel.launcher.features.aiassist.fps

import com.allavel.launcher.features.gameprofiles.OptionsFile
import com.allavel.launcher.features.modtools.boost.BoostRules
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import java.nio.file.Files
import java.nio.file.Path

/**
 * Rule-based detection of likely low-FPS causes for a game profile.
 */
object FpsRules {
    /**
     * Lowercase mod ids or slugs, compared against the lowercased identifiers from ids; any single
     * match suppresses the no_optimization_mods cause, so new entries must be lowercase to ever
     * match.
     */
    val RENDERERS =
        setOf(
            "sodium",
            "embeddium",
            "rubidium",
            "magnesium",
            "canvas",
            "vulkanmod",
            "optifabric",
            "optiforge",
            "optifine",
            "nvidium",
        )

    /**
     * Keys are lowercase ids matched against each enabled mod's lowercased modId or slug, and the
     * matched key becomes part of the cause id, as in heavy_mod:voxy.
     */
    val HEAVY =
        mapOf(
            "distanthorizons" to "Distant Horizons",
            "voxy" to "Voxy",
            "physicsmod" to "Physics Mod",
            "bobby" to "Bobby",
            "lambdynlights" to "LambDynamicLights",
            "dynamiclights" to "Dynamic Lights",
            "valkyrienskies" to "Valkyrien Skies",
        )

    /**
     * Case-insensitive and used with containsMatchIn, so a match anywhere counts: "Intel(R) UHD
     * Graphics 620" matches through intel.*uhd, and "AMD Radeon(TM) Graphics" matches the escaped
     * (tm) branch.
     */
    private val INTEGRATED_GPU =
        Regex(
            "(?i)intel.*(uhd|hd graphics|iris)|radeon\\(tm\\) (r\\d )?graphics|radeon (vega|graphics)|vega \\d+ graphics|mali|adreno",
        )

    /** True when the GPU name looks like an integrated or mobile GPU. */
    fun integratedGpu(gpu: String?): Boolean = gpu != null && INTEGRATED_GPU.containsMatchIn(gpu)

    /**
     * Takes both modId and slug of every enabled mod, skipping nulls; the set removes duplicates,
     * so a mod whose id and slug agree counts once.
     */
    private fun ids(f: FpsFacts): Set<String> =
        f.mods.filter { it.enabled }.flatMap { e -> listOfNotNull(e.modId?.lowercase(), e.slug?.lowercase()) }.toSet()

    fun causes(facts: FpsFacts): List<FpsCause> {
        val out = mutableListOf<FpsCause>()
        val ids = ids(facts)
        val modded = facts.loader != LoaderType.VANILLA
        // Missing or non-numeric option values become null, which skips the distance checks below.
        val rd = facts.options["renderDistance"]?.toIntOrNull()
        val sd = facts.options["simulationDistance"]?.toIntOrNull()
        val weak = integratedGpu(facts.gpu)

        // Modded profile without any rendering optimization mod.
        if (modded && ids.none { it in RENDERERS }) {
            out +=
                FpsCause(
                    id = "no_optimization_mods",
                    severity = FpsSeverity.HIGH,
                    title = UiText.of(FpsStrings.noOptTitle),
                    detail = UiText.of(FpsStrings.noOptDetail, facts.loader.displayName),
                    fixes = listOf(FpsFix.OpenBoost),
                )
        }
        // Lower render distance threshold on integrated GPUs.
        val rdWarn = if (weak) 8 else 12
        // Example: render distance 16 on an integrated GPU exceeds 8, giving MEDIUM and a fix to
        // 8; 20 or more is HIGH on any GPU; 12 on a dedicated GPU raises nothing.
        if (rd != null && rd > rdWarn) {
            out +=
                FpsCause(
                    id = "render_distance",
                    severity = if (rd >= 20) FpsSeverity.HIGH else FpsSeverity.MEDIUM,
                    title = UiText.of(FpsStrings.renderTitle, rd),
                    detail = UiText.of(FpsStrings.renderDetail, rdWarn),
                    fixes = listOf(FpsFix.SetOption("renderDistance", rdWarn.toString())),
                )
        }
        // Any simulation distance above 10 gets a LOW cause with a fix to 8, whatever the GPU.
        if (sd != null && sd > 10) {
            out +=
                FpsCause(
                    id = "simulation_distance",
                    severity = FpsSeverity.LOW,
                    title = UiText.of(FpsStrings.simulationTitle, sd),
                    detail = UiText.of(FpsStrings.simulationDetail),
                    fixes = listOf(FpsFix.SetOption("simulationDistance", "8")),
                )
        }
        // The integrated-GPU flag raises shaders to HIGH and picks a different detail string.
        if (facts.shadersOn) {
            out +=
                FpsCause(
                    id = "shaders_on",
                    severity = if (weak) FpsSeverity.HIGH else FpsSeverity.MEDIUM,
                    title = UiText.of(FpsStrings.shadersTitle),
                    detail = UiText.of(if (weak) FpsStrings.shadersDetailIntegrated else FpsStrings.shadersDetail),
                    fixes = listOf(FpsFix.TurnOffShaders),
                )
        }
        // Allocated memory compared against the recommendation and physical RAM.
        val enabledMods = facts.mods.count { it.enabled }
        // The recommendation comes from BoostRules, using the enabled mod count and physical RAM,
        // which may be null.
        val rec = BoostRules.recommendedMemoryMb(enabledMods, facts.physicalMb)
        when {
            // Integer math: a recommendation of 4096 gives a threshold of 3072, so 3000 MB
            // allocated is flagged low. Because this is a when, a profile flagged low is never
            // also checked for high.
            facts.maxMemoryMb < rec * 3 / 4 ->
                out +=
                    FpsCause(
                        id = "memory_low",
                        severity = FpsSeverity.MEDIUM,
                        title = UiText.of(FpsStrings.memoryLowTitle, facts.maxMemoryMb),
                        detail = UiText.of(FpsStrings.memoryLowDetail, rec),
                        fixes = listOf(FpsFix.SetMemory(rec)),
                    )
            // Example: with 8192 MB physical the limit is 6144, so allocating 7000 MB is flagged;
            // the fix in both branches sets memory to the recommendation.
            facts.physicalMb != null && facts.maxMemoryMb > facts.physicalMb * 3 / 4 ->
                out +=
                    FpsCause(
                        id = "memory_high",
                        severity = FpsSeverity.MEDIUM,
                        title = UiText.of(FpsStrings.memoryHighTitle, facts.maxMemoryMb, facts.physicalMb),
                        detail = UiText.of(FpsStrings.memoryHighDetail, rec),
                        fixes = listOf(FpsFix.SetMemory(rec)),
                    )
        }
        // Fabulous graphics is stored as "2" or as a quoted name.
        val graphics = facts.options["graphicsMode"]
        // Matches "2" exactly or the quoted form "\"fabulous\"" after quotes are trimmed; the fix
        // writes "1".
        if (graphics == "2" || graphics?.trim('"') == "fabulous") {
            out +=
                FpsCause(
                    id = "fabulous_graphics",
                    severity = FpsSeverity.MEDIUM,
                    title = UiText.of(FpsStrings.fabulousTitle),
                    detail = UiText.of(FpsStrings.fabulousDetail),
                    fixes = listOf(FpsFix.SetOption("graphicsMode", "1")),
                )
        }
        // Known performance-heavy mods, matched by mod id or slug.
        facts.mods.filter { it.enabled }.forEach { m ->
            val key = listOfNotNull(m.modId?.lowercase(), m.slug?.lowercase()).firstOrNull { it in HEAVY }
            // Only the first key found is used, modId before slug, so each enabled mod adds at
            // most one heavy-mod cause.
            if (key != null) {
                out +=
                    FpsCause(
                        id = "heavy_mod:$key",
                        severity = FpsSeverity.MEDIUM,
                        title = UiText.of(FpsStrings.heavyTitle, m.title),
                        detail = UiText.of(FpsStrings.heavyDetail),
                        fixes = listOf(FpsFix.DisableMod(m)),
                    )
            }
        }
        // Integrated server tick lag from the log.
        if (facts.serverLagCount > 0) {
            // Three or more lag lines raise this to MEDIUM; a fix appears only when simulation
            // distance is known and above 6.
            out +=
                FpsCause(
                    id = "singleplayer_lag",
                    severity = if (facts.serverLagCount >= 3) FpsSeverity.MEDIUM else FpsSeverity.LOW,
                    title = UiText.of(FpsStrings.lagTitle, facts.serverLagCount),
                    detail = UiText.of(FpsStrings.lagDetail, facts.serverLagWorstMs),
                    fixes = listOfNotNull(sd?.takeIf { it > 6 }?.let { FpsFix.SetOption("simulationDistance", "6") }),
                )
        }
        // weak can only be true when gpu is non-null, because integratedGpu returns false for
        // null, so the non-null assertion below holds.
        if (weak) {
            out +=
                FpsCause(
                    id = "integrated_gpu",
                    severity = FpsSeverity.LOW,
                    title = UiText.of(FpsStrings.gpuTitle, facts.gpu!!),
                    detail = UiText.of(FpsStrings.gpuDetail),
                    fixes = emptyList(),
                )
        }
        // Compares against the exact string "true"; any other spelling or a missing key raises
        // nothing.
        if (facts.options["enableVsync"] == "true") {
            out +=
                FpsCause(
                    id = "vsync",
                    severity = FpsSeverity.LOW,
                    title = UiText.of(FpsStrings.vsyncTitle),
                    detail = UiText.of(FpsStrings.vsyncDetail),
                    fixes = listOf(FpsFix.SetOption("enableVsync", "false")),
                )
        }
        // Zero or negative core counts fall outside 1..3 and raise nothing.
        if (facts.cpuCores in 1..3) {
            out +=
                FpsCause(
                    id = "few_cores",
                    severity = FpsSeverity.LOW,
                    title = UiText.of(FpsStrings.coresTitle, facts.cpuCores),
                    detail = UiText.of(FpsStrings.coresDetail),
                    fixes = emptyList(),
                )
        }

        // The sort is stable, so causes of equal severity keep the order of the checks above;
        // which severity comes first follows the declaration order of the FpsSeverity constants.
        return out.sortedBy { it.severity.ordinal }
    }

    /** First GPU name found in the log text, or null. */
    fun gpuFrom(text: String): String? =
        GPU_LINES.firstNotNullOfOrNull { re -> re.find(text)?.groupValues?.get(1)?.trim() }

    /** Number of "Can't keep up" lines and the worst lag in milliseconds. */
    fun lagFrom(text: String): Pair<Int, Int> {
        // A count too large for Int turns into 0. Example: lines reporting 250ms and 1200ms give
        // (2, 1200); text without such lines gives (0, 0).
        val ms = CANT_KEEP_UP.findAll(text).map { it.groupValues[1].toIntOrNull() ?: 0 }.toList()
        return ms.size to (ms.maxOrNull() ?: 0)
    }

    /** True when an Iris or Oculus config has shaders enabled. */
    fun shadersOn(gameDir: Path): Boolean =
        listOf("iris.properties", "oculus.properties").any { name ->
            val f = gameDir.resolve("config").resolve(name)
            // Unreadable files count as having no lines, so a read failure yields false instead of
            // throwing. Spaces are removed before comparing, so "enableShaders = true" matches,
            // but the comparison is case-sensitive.
            Files.isRegularFile(f) &&
                (runCatching { Files.readAllLines(f) }.getOrNull() ?: emptyList())
                    .any { it.trim().replace(" ", "") == "enableShaders=true" }
        }

    // Log lines that name the GPU, in order of preference.
    private val GPU_LINES =
        listOf(
            Regex("(?i)OpenGL Renderer:\\s*([^\\r\\n]{2,120})"),
            Regex("(?i)GL_RENDERER[=:]\\s*([^\\r\\n]{2,120})"),
            Regex("Graphics card #0 name:\\s*([^\\r\\n]{2,120})"),
            Regex("(?i)GPU:\\s*([^\\r\\n]{2,120})"),
        )
    /**
     * Group 1 captures the reported lag in milliseconds that lagFrom collects.
     */
    private val CANT_KEEP_UP = Regex("Can't keep up! Is the server overloaded\\? Running (\\d+)ms")

    /**
     * Reads logs/latest.log. Longer logs keep the first 200,000 characters and the tail.
     */
    fun lastLog(gameDir: Path, maxChars: Int = 2_000_000): String {
        val p = gameDir.resolve("logs").resolve("latest.log")
        // A missing log gives an empty string, which gpuFrom and lagFrom treat as no findings.
        if (!Files.isRegularFile(p)) return ""
        val t = String(Files.readAllBytes(p), Charsets.UTF_8)
        return if (t.length <= maxChars) {
            t
        } else {
            // Example with the default limit: a 3,000,000-character log keeps the first 200,000
            // and the last 1,800,000 characters joined by a newline, so the result is one
            // character over maxChars.
            t.substring(0, 200_000) + "\n" + t.takeLast(maxChars - 200_000)
        }
    }

    /** Sets or appends a key:value line in options.txt content. */
    fun setOption(text: String, key: String, value: String): String {
        // Throws IllegalArgumentException when OptionsFile rejects the key or value, before any
        // text is touched.
        require(OptionsFile.isValidKey(key) && OptionsFile.isValidValue(value))
        val lines = text.lines().toMutableList()
        // Text ending in a newline splits into a trailing empty element; dropping it keeps an
        // appended line from following a blank line, so "a:1\n" plus b becomes "a:1\nb:2\n".
        if (lines.lastOrNull() == "") lines.removeAt(lines.lastIndex)
        // Compares the part before the first colon, so only the first line with that exact key is
        // replaced; a line without a colon is compared whole.
        val i = lines.indexOfFirst { it.substringBefore(':') == key }
        if (i >= 0) lines[i] = "$key:$value" else lines.add("$key:$value")
        // The result always ends with exactly one newline, and any CRLF endings come out as plain
        // newlines because lines() splits on both.
        return lines.joinToString("\n", postfix = "\n")
    }

    /** Rewrites any enableShaders line to false. */
    fun shadersOff(text: String): String =
        text.lines().joinToString("\n") { l -> if (l.trim().replace(" ", "").startsWith("enableShaders=")) "enableShaders=false" else l }
}
