package com.allavel.launcher.features.modsets

/**
 * Rules for Lite mode: which mods count as heavy, which options.txt
 * values get lowered, and how options.txt is rewritten line by line.
 */
object LiteRules {

    /** Heavy mod module id → why it's on the list. */
    val HEAVY: Map<String, LiteCategory> = buildMap {
        // Lookups are exact and case-sensitive, and each id maps to one category.
        listOf("iris", "oculus").forEach { put(it, LiteCategory.SHADERS) }
        listOf("particular", "particlerain", "effective", "visuality",
            "illuminations", "wakes", "fallingleaves", "subtle_effects",
            "particle_effects").forEach { put(it, LiteCategory.PARTICLES) }
        listOf("ambientsounds", "sound_physics_remastered", "soundphysics",
            "presencefootsteps", "dsurround", "auditory", "extrasounds",
            "charmonium").forEach { put(it, LiteCategory.AMBIENCE) }
        listOf("physicsmod", "lambdynlights", "ryoamiclights", "betterclouds",
            "notenoughanimations", "firstperson", "firstpersonmod")
            .forEach { put(it, LiteCategory.VISUALS) }
        listOf("distanthorizons", "bobby", "voxy")
            .forEach { put(it, LiteCategory.WORLD_DETAIL) }
    }

    // Lite targets: upper limits for render and simulation distance.
    const val RENDER_DISTANCE = 8
    const val SIMULATION_DISTANCE = 6

    /**
     * Compute the minimal options.txt changes Lite applies (key → original
     * and new value string). Keys absent from the file are skipped so we
     * never invent settings the game wasn't using.
     */
    fun options(current: Map<String, String>): Map<String, ChangedOption> {
        // A linked map keeps changes in the order they are checked.
        val out = linkedMapOf<String, ChangedOption>()

        // Records a change only when the key exists and the value actually differs.
        fun set(key: String, after: String?) {
            // A key missing from the file returns here, so settings are never added.
            val before = current[key] ?: return
            if (after != null && after != before) out[key] = ChangedOption(before, after)
        }

        // Returns null when the value is not an integer or is already within the limit, so nothing
        // is recorded. For example, 12 becomes "8", while 6 stays as it is.
        fun capped(key: String, max: Int): String? =
            current[key]?.toIntOrNull()?.let { if (it > max) "$max" else null }

        set("renderDistance", capped("renderDistance", RENDER_DISTANCE))
        set("simulationDistance", capped("simulationDistance", SIMULATION_DISTANCE))
        // Particles: only "Minimal" (2) is lighter; 0=All,1=Decreased.
        set("particles", current["particles"]?.toIntOrNull()?.let { if (it < 2) "2" else null })
        // Fast graphics.
        set("graphicsMode", current["graphicsMode"]?.toIntOrNull()?.let { if (it > 0) "0" else null })
        set("fancyGraphics", if (current["fancyGraphics"] == "true") "false" else null)
        set("entityShadows", if (current["entityShadows"] == "true") "false" else null)
        // 0 = biome blend off.
        set("biomeBlendRadius", current["biomeBlendRadius"]?.toIntOrNull()?.let { if (it > 0) "0" else null })
        set("renderClouds", current["renderClouds"]?.let { raw ->
            when (raw) {
                "true", "\"true\"" -> if (raw.startsWith("\"")) "\"false\"" else "false"
                "fast", "\"fast\"" -> if (raw.startsWith("\"")) "\"false\"" else "false"
                "fancy", "\"fancy\"" -> if (raw.startsWith("\"")) "\"false\"" else "false"
                else -> null
            }
        })
        // Ambient occlusion off.
        set("ao", current["ao"]?.let { raw ->
            if (raw == "true") "false"
            else raw.toIntOrNull()?.let { if (it > 0) "0" else null }
        })
        return out
    }

    /**
     * Rewrite the text of options.txt applying [changes] (key → new value)
     * line by line, preserving every other line and value byte-for-byte.
     * Repeated keys are all updated.
     */
    fun rewrite(text: String, changes: Map<String, String>): String =
        text.split('\n').joinToString("\n") { line ->
            val colon = line.indexOf(':')
            // Lines with no colon, or with a colon first (an empty key), pass through unchanged.
            if (colon <= 0) return@joinToString line
            // The key is everything before the first colon, untrimmed, so a line like " ao:1"
            // never matches "ao".
            val key = line.substring(0, colon)
            // The whole value after the first colon is replaced. A trailing "\r" from CRLF text
            // sits in that value, so it is added back to keep line endings.
            val newVal = changes[key] ?: return@joinToString line
            "$key:$newVal" + if (line.endsWith("\r")) "\r" else ""
        }
}
