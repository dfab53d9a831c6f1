package com.allavel.launcher.features.modsets

/**
 * The classification and tuning table that defines what "Lite Mode" means: which mod ids count
 * as heavy, and which option values get lowered.
 */
object LiteRules {

    // Heavy mods by exact mod id, grouped by category.
    val HEAVY: Map<String, LiteCategory> = buildMap {
        // A later put for the same id would replace the earlier category.
        listOf("iris", "oculus").forEach { put(it, LiteCategory.SHADERS) }
        listOf(
            "particular", "particlerain", "effective", "visuality", "illuminations",
            "wakes", "fallingleaves", "subtle_effects", "particle_effects",
        ).forEach { put(it, LiteCategory.PARTICLES) }
        listOf(
            "ambientsounds", "sound_physics_remastered", "soundphysics",
            "presencefootsteps", "dsurround", "auditory", "extrasounds", "charmonium",
        ).forEach { put(it, LiteCategory.AMBIENCE) }
        listOf(
            "physicsmod", "lambdynlights", "ryoamiclights", "betterclouds",
            "notenoughanimations", "firstperson", "firstpersonmod",
        ).forEach { put(it, LiteCategory.VISUALS) }
        listOf("distanthorizons", "bobby", "voxy").forEach { put(it, LiteCategory.WORLD_DETAIL) }
    }

    // Tuning targets.
    const val RENDER_DISTANCE = 8
    const val SIMULATION_DISTANCE = 6

    /**
     * The lite option values, returning ONLY the entries that must change from [current].
     * Keys absent from [current] are never added.
     */
    fun options(current: Map<String, String>): Map<String, ChangedOption> {
        val out = mutableMapOf<String, ChangedOption>()
        fun set(key: String, after: String?) {
            val before = current[key] ?: return // absent: never invent the key
            // A null target means no change is wanted, and an equal value is skipped, so the
            // result holds only real changes.
            if (after != null && after != before) out[key] = ChangedOption(before, after)
        }

        set("renderDistance", capped(current, "renderDistance", RENDER_DISTANCE))
        set("simulationDistance", capped(current, "simulationDistance", SIMULATION_DISTANCE))

        set("particles", current["particles"]?.toIntOrNull()?.let { if (it < 2) "2" else null }) // -> minimal
        set("graphicsMode", current["graphicsMode"]?.toIntOrNull()?.let { if (it > 0) "0" else null })
        set("fancyGraphics", if (current["fancyGraphics"] == "true") "false" else null)
        set("entityShadows", if (current["entityShadows"] == "true") "false" else null)
        set("biomeBlendRadius", current["biomeBlendRadius"]?.toIntOrNull()?.let { if (it > 0) "0" else null })
        // Both bare and quoted forms are turned off, keeping the quoting style.
        set("renderClouds", current["renderClouds"]?.let {
            // Values such as "false" or "off" map to null and stay unchanged.
            when (it) {
                "fast", "fancy", "true" -> "false"
                "\"fast\"", "\"fancy\"", "\"true\"" -> "\"false\""
                else -> null
            }
        })
        // Boolean form becomes false, numeric form becomes 0.
        set("ao", current["ao"]?.let { value ->
            when {
                value == "true" -> "false"
                // Any other numeric value, 0 or below, stays as it is.
                value.toIntOrNull()?.let { it > 0 } == true -> "0"
                else -> null
            }
        })
        return out
    }

    /** Rewrites each already-existing `key:value` line in [text] from [changes]. Never appends. */
    fun rewrite(text: String, changes: Map<String, String>): String =
        text.split('\n').joinToString("\n") { line -> rewriteLine(line, changes) }

    private fun rewriteLine(raw: String, changes: Map<String, String>): String {
        val colon = raw.indexOf(':')
        // The key is the text before the first colon, so values may hold colons; lines without a
        // colon, or starting with one, pass through unchanged.
        val key = if (colon > 0) raw.substring(0, colon) else return raw
        val to = changes[key] ?: return raw
        // Splitting on '\n' leaves any '\r' on the line, so it is put back to keep CRLF files
        // CRLF.
        return "$key:$to${if (raw.endsWith("\r")) "\r" else ""}"
    }

    /** Caps [key]'s value to [max], but only when it currently exceeds it. */
    private fun capped(current: Map<String, String>, key: String, max: Int): String? {
        // Absent or non-numeric values yield null, leaving them alone. For example, "12" with max
        // 8 gives "8", while "6" gives null.
        val value = current[key]?.toIntOrNull() ?: return null
        return if (value > max) max.toString() else null
    }
}
