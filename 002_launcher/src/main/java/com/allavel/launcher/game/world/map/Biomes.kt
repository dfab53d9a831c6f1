/*
 * Resolves a block's map color from its tint kind and the biome id it sits in. A fixed table,
 * built once, maps namespaced biome ids to grass, foliage and water colors. tint picks one of
 * these colors, uses plains colors for unknown ids, or returns the block's own color when it has
 * no tint.
 */
package com.allavel.launcher.game.world.map

/**
 * Cores de tinta dos biomas (grama / folhagem / água), por bioma, numa
 * tabela fixa. Água sem cor própria usa a cor padrão.
 * Bioma desconhecido (ex.: custom de datapack) recebe as cores da Planície
 * em vez de falhar.
 */
internal object Biomes {
    /**
     * Water defaults to 0x3F76E4 when an entry gives only two colors, as plains and ocean do.
     */
    private data class Colors(val grass: Int, val foliage: Int, val water: Int = 0x3F76E4)

    /**
     * Stores the same Colors under each name prefixed with "minecraft:"; a name repeated in a
     * later call would replace the earlier entry.
     */
    private fun MutableMap<String, Colors>.addBiome(c: Colors, vararg names: String) {
        names.forEach {
            this["minecraft:$it"] = c
        }
    }

    private val table: Map<String, Colors> =
        buildMap {
            addBiome(Colors(0x91BD59, 0x77AB2F), "plains", "sunflower_plains", "beach", "river")
            addBiome(Colors(0x79C05A, 0x59AE30), "forest", "flower_forest")
            addBiome(Colors(0x88BB67, 0x6BA941), "birch_forest", "old_growth_birch_forest")
            addBiome(Colors(0x507A32, 0x59AE30), "dark_forest")
            addBiome(Colors(0x86B783, 0x68A464), "taiga")
            addBiome(Colors(0x86B87F, 0x68A55F), "old_growth_pine_taiga", "old_growth_spruce_taiga")
            addBiome(Colors(0x80B497, 0x60A17B, 0x3D57D6), "snowy_plains", "snowy_taiga", "ice_spikes", "snowy_beach", "grove", "snowy_slopes", "frozen_peaks", "jagged_peaks")
            addBiome(Colors(0x80B497, 0x60A17B, 0x3938C9), "frozen_river", "frozen_ocean", "deep_frozen_ocean")
            addBiome(Colors(0xBFB755, 0xAEA42A), "desert", "savanna", "savanna_plateau", "windswept_savanna")
            addBiome(Colors(0x90814D, 0x9E814D), "badlands", "eroded_badlands", "wooded_badlands")
            addBiome(Colors(0x59C93C, 0x30BB0B), "jungle", "bamboo_jungle")
            addBiome(Colors(0x64C73F, 0x3EB80F), "sparse_jungle")
            addBiome(Colors(0x6A7039, 0x6A7039, 0x617B64), "swamp")
            addBiome(Colors(0x6A7039, 0x8DB127, 0x3A7A6A), "mangrove_swamp")
            addBiome(Colors(0x83BB6D, 0x63A948, 0x0E4ECF), "meadow")
            addBiome(Colors(0xB6DB61, 0xB6DB61, 0x5DB7EF), "cherry_grove")
            addBiome(Colors(0x55C93F, 0x2BBB0F), "mushroom_fields")
            addBiome(Colors(0x8AB689, 0x6DA36B), "windswept_hills", "windswept_gravelly_hills", "windswept_forest", "stony_shore")
            addBiome(Colors(0x9ABE4B, 0x8EB971), "stony_peaks")
            addBiome(Colors(0x778272, 0x878D76), "pale_garden")
            addBiome(Colors(0x8EB971, 0x71A74D, 0x43D5EE), "warm_ocean")
            addBiome(Colors(0x8EB971, 0x71A74D, 0x45ADF2), "lukewarm_ocean", "deep_lukewarm_ocean")
            addBiome(Colors(0x8EB971, 0x71A74D, 0x3D57D6), "cold_ocean", "deep_cold_ocean")
            addBiome(Colors(0x8EB971, 0x71A74D), "ocean", "deep_ocean")
        }

    /**
     * Fallback for ids missing from the table; its values equal the plains entry.
     */
    private val plains = Colors(0x91BD59, 0x77AB2F)

    /** Aplica a tintura do bioma ao [look]; blocos sem tintura voltam o cru. */
    fun tint(
        look: BlockLook,
        biome: String,
    ): Int {
        if (look.tint == BlockLook.Tint.NONE) return look.color
        // Lookup needs the full namespaced id: "minecraft:swamp" finds its entry, while a bare
        // "swamp" or a datapack id gets plains colors.
        val c = table[biome] ?: plains
        return when (look.tint) {
            BlockLook.Tint.GRASS -> c.grass
            BlockLook.Tint.FOLIAGE -> c.foliage
            // For example, a water-tinted block yields 0x617B64 in "minecraft:swamp" but the
            // default 0x3F76E4 in "minecraft:desert".
            BlockLook.Tint.WATER -> c.water
            // Same result as the early return; it keeps the when exhaustive.
            BlockLook.Tint.NONE -> look.color
        }
    }
}
