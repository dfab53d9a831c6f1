/*
 * Resolves a block id string to a BlockLook (a packed 0xRRGGBB colour, an optional tint kind and a
 * water flag) and remembers each answer per id. A call to look goes to the cache and, on a miss,
 * to compute. compute splits the id into namespace and path and tries rule groups in a fixed
 * order, returning at the first hit: the exact table for minecraft ids, dye colour plus suffix for
 * any namespace, then prefix and suffix folding and copper stages for minecraft ids only, then
 * skip rules and substring guesses for any namespace, and finally DEFAULT. darken and mix are
 * standalone channel arithmetic on packed RGB ints.
 */
package com.allavel.launcher.game.world.map

import java.util.concurrent.ConcurrentHashMap

/**
 * A small palette of flat block colours. Unknown ids fall back to a neutral grey.
 */
object BlockColors {

    /**
     * Packed 0xRRGGBB with no alpha byte; compute returns it only when every earlier rule has
     * missed.
     */
    const val DEFAULT = 0x8A8A8A

    // Exact looks for vanilla block paths.
    private val exact: Map<String, BlockLook> = buildMap {
        // skipped — things we look through
        for (id in arrayOf(
            "air", "cave_air", "void_air", "light", "barrier", "structure_void", "short_grass", "grass",
            "tall_grass", "fern", "large_fern", "dead_bush", "torch", "wall_torch", "soul_torch", "soul_wall_torch",
            "redstone_torch", "redstone_wall_torch", "redstone_wire", "rail", "powered_rail", "detector_rail",
            "activator_rail", "tripwire", "tripwire_hook", "lever", "glass", "glass_pane", "tinted_glass",
            "iron_bars", "chain", "iron_chain", "ladder", "string", "cobweb", "sugar_cane", "bush",
            "short_dry_grass", "tall_dry_grass", "firefly_bush", "leaf_litter", "wildflowers", "pink_petals",
            "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip",
            "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose",
            "sunflower", "lilac", "rose_bush", "peony", "torchflower", "pitcher_plant", "open_eyeblossom",
            "closed_eyeblossom", "brown_mushroom", "red_mushroom", "sweet_berry_bush", "nether_sprouts",
            "crimson_roots", "warped_roots", "scaffolding", "end_rod", "flower_pot", "candle", "lantern",
            "soul_lantern"
        )) put(id, BlockLook.SKIP)

        // grass and the common leaves carry a biome tint
        for (id in arrayOf("grass_block")) put(id, BlockLook(0x7FB238, BlockLook.Tint.GRASS))
        // These share one base colour tagged FOLIAGE, while the leaves below get no tint argument.
        // Keys in this table are unique, and a repeated put would make the later entry replace the
        // earlier one.
        for (id in arrayOf("oak_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "vine")) {
            put(id, BlockLook(0x59AE30, BlockLook.Tint.FOLIAGE))
        }
        // leaves with a fixed, untinted colour
        for (id in arrayOf("spruce_leaves")) put(id, BlockLook(0x619961))
        // compute checks the exact table before its generic _leaves rule, so these fixed colours
        // always win over the tinted fallback.
        for (id in arrayOf("birch_leaves")) put(id, BlockLook(0x80A755))
        for (id in arrayOf("cherry_leaves")) put(id, BlockLook(0xF0B3C8))
        for (id in arrayOf("azalea_leaves")) put(id, BlockLook(0x6A7039))
        for (id in arrayOf("flowering_azalea_leaves")) put(id, BlockLook(0x76824A))
        for (id in arrayOf("pale_oak_leaves")) put(id, BlockLook(0xB9B4A5))

        // Submerged plants are grouped with water and carry the same water flag and WATER tint, so
        // they come out looking like the water around them.
        for (id in arrayOf("water", "bubble_column", "seagrass", "tall_seagrass", "kelp", "kelp_plant")) {
            put(id, BlockLook(0x3F76E4, BlockLook.Tint.WATER, water = true))
        }
        // Unlike the water group, the lily pad has no tint and no water flag.
        for (id in arrayOf("lily_pad")) put(id, BlockLook(0x2C8A2C))
        for (id in arrayOf("lava")) put(id, BlockLook(0xD5591A))

        // Keys are bare paths with no namespace; compute only reads this table when the namespace
        // is minecraft or the id has no colon.
        for (id in arrayOf(
            "stone", "stone_bricks", "cobblestone", "stone_slab", "stone_stairs", "smooth_stone",
            "furnace", "dispenser", "dropper"
        )) put(id, BlockLook(0x7D7D7D))
        for (id in arrayOf("andesite", "polished_andesite", "gravel")) put(id, BlockLook(0x6E6E6E))
        // quartz_block is also the target of the base + "_block" fallback in compute, so
        // "quartz_stairs" and "quartz_slab" resolve here.
        for (id in arrayOf("diorite", "polished_diorite", "quartz_block", "smooth_quartz")) put(id, BlockLook(0xBFBFBF))
        for (id in arrayOf("granite", "polished_granite")) put(id, BlockLook(0x9A6A55))
        for (id in arrayOf("deepslate", "cobbled_deepslate", "polished_deepslate", "deepslate_bricks", "deepslate_tiles")) put(id, BlockLook(0x4F4F55))
        for (id in arrayOf("tuff", "polished_tuff", "tuff_bricks")) put(id, BlockLook(0x585865))
        for (id in arrayOf("sand", "sandstone", "smooth_sandstone", "cut_sandstone", "chiseled_sandstone")) put(id, BlockLook(0xDBD3A0))
        for (id in arrayOf("red_sand", "red_sandstone", "smooth_red_sandstone", "cut_red_sandstone")) put(id, BlockLook(0xBE6621))
        for (id in arrayOf("dirt", "coarse_dirt", "rooted_dirt", "dirt_path", "farmland")) put(id, BlockLook(0x8F6B4D))
        for (id in arrayOf("podzol")) put(id, BlockLook(0x5B3F25))
        for (id in arrayOf("mycelium")) put(id, BlockLook(0x6F6369))
        for (id in arrayOf("mud", "muddy_mangrove_roots")) put(id, BlockLook(0x3B2B1E))
        for (id in arrayOf("packed_mud", "mud_bricks")) put(id, BlockLook(0x8A6F57))
        for (id in arrayOf("snow", "snow_block", "powder_snow")) put(id, BlockLook(0xFAFAFA))
        for (id in arrayOf("ice", "frosted_ice")) put(id, BlockLook(0xA0BCFE))
        for (id in arrayOf("packed_ice")) put(id, BlockLook(0x8DB4FA))
        for (id in arrayOf("blue_ice")) put(id, BlockLook(0x74A8FD))
        for (id in arrayOf("clay")) put(id, BlockLook(0xA2A6B6))
        for (id in arrayOf("terracotta")) put(id, BlockLook(0x985E43))
        for (id in arrayOf("moss_block", "moss_carpet")) put(id, BlockLook(0x596F2D))
        for (id in arrayOf("pale_moss_block", "pale_moss_carpet")) put(id, BlockLook(0xA8AF8E))

        // wood
        for (id in arrayOf("oak_log", "oak_wood")) put(id, BlockLook(0x6B5132))
        // Planks entries are what the base + "_planks" fallback in compute finds, so "oak_stairs",
        // "oak_door" and "oak_trapdoor" all take this colour.
        for (id in arrayOf("oak_planks")) put(id, BlockLook(0xA2834F))
        for (id in arrayOf("dark_oak_log")) put(id, BlockLook(0x3A2614))
        for (id in arrayOf("dark_oak_planks")) put(id, BlockLook(0x42301A))
        for (id in arrayOf("spruce_log")) put(id, BlockLook(0x3B2912))
        for (id in arrayOf("spruce_planks")) put(id, BlockLook(0x725430))
        for (id in arrayOf("birch_log")) put(id, BlockLook(0xD5D2C6))
        for (id in arrayOf("birch_planks")) put(id, BlockLook(0xC0AF79))
        for (id in arrayOf("jungle_log")) put(id, BlockLook(0x56461D))
        for (id in arrayOf("jungle_planks")) put(id, BlockLook(0xA07351))
        for (id in arrayOf("acacia_log")) put(id, BlockLook(0x676157))
        for (id in arrayOf("acacia_planks")) put(id, BlockLook(0xA85A32))
        for (id in arrayOf("mangrove_log")) put(id, BlockLook(0x4E2F1E))
        for (id in arrayOf("mangrove_planks")) put(id, BlockLook(0x753630))
        for (id in arrayOf("cherry_log")) put(id, BlockLook(0x361A23))
        for (id in arrayOf("cherry_planks")) put(id, BlockLook(0xE2B2A9))
        for (id in arrayOf("pale_oak_log")) put(id, BlockLook(0x4E4643))
        for (id in arrayOf("pale_oak_planks")) put(id, BlockLook(0xE4D9D6))
        for (id in arrayOf("crimson_stem", "crimson_hyphae")) put(id, BlockLook(0x5B2E43))
        for (id in arrayOf("crimson_planks")) put(id, BlockLook(0x653147))
        for (id in arrayOf("warped_stem", "warped_hyphae")) put(id, BlockLook(0x3A3A4E))
        for (id in arrayOf("warped_planks")) put(id, BlockLook(0x2B6963))
        // The plant form "bamboo" shares the block colour rather than being skipped.
        for (id in arrayOf("bamboo_block", "bamboo_planks", "bamboo")) put(id, BlockLook(0xC9B95E))

        // the Nether
        for (id in arrayOf("netherrack")) put(id, BlockLook(0x6F3634))
        for (id in arrayOf("crimson_nylium")) put(id, BlockLook(0x7B0000))
        for (id in arrayOf("warped_nylium")) put(id, BlockLook(0x2B7265))
        for (id in arrayOf("nether_bricks")) put(id, BlockLook(0x2C1517))
        for (id in arrayOf("soul_sand", "soul_soil")) put(id, BlockLook(0x51402D))
        for (id in arrayOf("basalt", "polished_basalt", "smooth_basalt")) put(id, BlockLook(0x4C4C4C))
        for (id in arrayOf("blackstone", "polished_blackstone")) put(id, BlockLook(0x2A2730))
        for (id in arrayOf("glowstone", "shroomlight")) put(id, BlockLook(0xF9D49C))
        for (id in arrayOf("nether_wart_block")) put(id, BlockLook(0x720C0C))
        for (id in arrayOf("warped_wart_block")) put(id, BlockLook(0x168D8D))
        for (id in arrayOf("magma_block")) put(id, BlockLook(0x8E3A16))

        for (id in arrayOf("end_stone", "end_stone_bricks")) put(id, BlockLook(0xDDDFA5))
        for (id in arrayOf("purpur_block", "purpur_pillar", "chorus_plant", "chorus_flower")) put(id, BlockLook(0xA97EA9))
        for (id in arrayOf("obsidian", "crying_obsidian")) put(id, BlockLook(0x14121D))
        for (id in arrayOf("bedrock")) put(id, BlockLook(0x565656))

        for (id in arrayOf("cactus")) put(id, BlockLook(0x1C6E1C))
        for (id in arrayOf("pumpkin", "carved_pumpkin", "jack_o_lantern")) put(id, BlockLook(0xC27620))
        for (id in arrayOf("melon")) put(id, BlockLook(0x6F9A26))
        for (id in arrayOf("hay_block")) put(id, BlockLook(0xC4A73A))
        for (id in arrayOf("wheat", "carrots", "potatoes", "beetroots")) put(id, BlockLook(0x5F8A30))

        // Several wooden utility blocks share one colour instead of each getting its own entry.
        for (id in arrayOf("oak_fence", "crafting_table", "bookshelf", "chest", "barrel", "composter")) put(id, BlockLook(0x8F7F4F))
        for (id in arrayOf("iron_block")) put(id, BlockLook(0x969696))
        for (id in arrayOf("gold_block")) put(id, BlockLook(0xF5E14A))
        for (id in arrayOf("diamond_block")) put(id, BlockLook(0x62E2DB))
        for (id in arrayOf("emerald_block")) put(id, BlockLook(0x3FD14F))
        for (id in arrayOf("lapis_block")) put(id, BlockLook(0x2047A7))
        for (id in arrayOf("redstone_block")) put(id, BlockLook(0xA61D0B))
        for (id in arrayOf("coal_block")) put(id, BlockLook(0x191919))

        for (id in arrayOf("bricks", "brick_slab", "brick_stairs")) put(id, BlockLook(0xB0603F))
        for (id in arrayOf("mossy_cobblestone", "mossy_stone_bricks")) put(id, BlockLook(0x9C9C6D))

        for (id in arrayOf("prismarine", "prismarine_bricks", "dark_prismarine")) put(id, BlockLook(0x55728A))
        for (id in arrayOf("sea_lantern")) put(id, BlockLook(0xACC8BE))

        for (id in arrayOf("mushroom_stem")) put(id, BlockLook(0xCBC4B9))
        for (id in arrayOf("brown_mushroom_block")) put(id, BlockLook(0x957155))
        for (id in arrayOf("red_mushroom_block")) put(id, BlockLook(0xC52A27))

        for (id in arrayOf("honeycomb_block", "honey_block")) put(id, BlockLook(0xE67E22))
        for (id in arrayOf("beehive", "bee_nest")) put(id, BlockLook(0xC8AF5A))
        for (id in arrayOf("calcite")) put(id, BlockLook(0xDFE0DC))
        for (id in arrayOf("dripstone_block", "pointed_dripstone")) put(id, BlockLook(0x866B5C))
        for (id in arrayOf("amethyst_block", "budding_amethyst")) put(id, BlockLook(0x7E6F95))
        for (id in arrayOf("copper_block", "cut_copper", "raw_copper_block")) put(id, BlockLook(0xC07E5F))
        // All five sculk paths are listed explicitly because none of compute's folding rules would
        // reduce them to "sculk".
        for (id in arrayOf("sculk", "sculk_vein", "sculk_catalyst", "sculk_sensor", "sculk_shrieker")) put(id, BlockLook(0x0F2230))
        for (id in arrayOf("big_dripleaf", "small_dripleaf", "spore_blossom", "azalea", "flowering_azalea", "glow_lichen")) put(id, BlockLook(0x4C8E3A))
        for (id in arrayOf("hanging_roots", "mangrove_roots")) put(id, BlockLook(0x6A6A3A))
    }

    /**
     * Maps the sixteen dye names to colours; underscores in the literals are only digit
     * separators. Only the dye-suffix loop in compute reads it.
     */
    private val dyes: Map<String, Int> = mapOf(
        "white" to 0xE9_EC_EC, "orange" to 0xF0_76_13, "magenta" to 0xBD_44_B3, "light_blue" to 0x3A_AF_D9,
        "yellow" to 0xF8_C5_27, "lime" to 0x70_B9_19, "pink" to 0xED_8D_AC, "gray" to 0x3E_44_47,
        "light_gray" to 0x8E_8E_86, "cyan" to 0x15_89_91, "purple" to 0x79_2A_AC, "blue" to 0x35_39_9D,
        "brown" to 0x72_47_28, "green" to 0x54_6D_1B, "red" to 0xA1_27_22, "black" to 0x14_15_19,
    )

    /** Blocks that exist in the sixteen dye colours. */
    private val dyeSuffixes = listOf(
        "_wool", "_carpet", "_concrete", "_concrete_powder", "_terracotta", "_glazed_terracotta",
        "_stained_glass", "_stained_glass_pane", "_bed", "_shulker_box", "_candle", "_banner"
    )

    /**
     * Holds one entry per distinct id string, and nothing is ever removed. "stone" and
     * "minecraft:stone" are cached as separate keys even though they resolve to the same look.
     */
    private val cache = ConcurrentHashMap<String, BlockLook>()

    /**
     * getOrPut on a ConcurrentMap stores a value only if the key is still absent, but compute may
     * run more than once for the same id under contention; because compute has no side effects,
     * the extra runs just produce the same look.
     */
    fun look(id: String): BlockLook = cache.getOrPut(id) { compute(id) }

    private fun compute(id: String): BlockLook {
        // The "minecraft" default makes a colon-less id count as vanilla. substringAfter returns
        // the whole string when there is no colon, so "stone" gives ns "minecraft" and path
        // "stone", while "mod:red_wool" gives ns "mod" and path "red_wool".
        val ns = id.substringBefore(':', "minecraft")
        val path = id.substringAfter(':')

        // Ids from other namespaces never consult the exact table and go straight to the dye and
        // heuristic rules.
        if (ns == "minecraft") exact[path]?.let { return it }

        // dyed blocks in any namespace: <colour><suffix>, e.g. red_wool
        for (suffix in dyeSuffixes) {
            // A suffix can match without its prefix being a dye, so the loop moves on.
            // "red_glazed_terracotta" first matches "_terracotta", leaving "red_glazed", which is
            // not a dye. It then matches "_glazed_terracotta", leaving "red", and gets the plain
            // undarkened dye colour. Dyed candles are caught here, before the later _candle skip
            // rule.
            if (!path.endsWith(suffix)) continue
            val hex = dyes[path.removeSuffix(suffix)] ?: continue
            return when {
                // Both "_stained_glass" and "_stained_glass_pane" contain "glass" and are skipped
                // rather than coloured.
                suffix.contains("glass") -> BlockLook.SKIP
                // Only plain dyed terracotta is dimmed. Each channel is scaled by 0.72, so a
                // channel of 100 becomes 72.
                suffix == "_terracotta" -> BlockLook(darken(hex, 0.72))
                else -> BlockLook(hex)
            }
        }

        // fold the variants onto their parent before falling back to heuristics
        if (ns == "minecraft") {
            // Only one prefix is stripped, and only an exact hit returns. "stripped_oak_log"
            // becomes "oak_log", but "waxed_oxidized_copper" only loses "waxed_", misses the
            // table, and later reaches the oxidation checks.
            for (prefix in listOf(
                "waxed_", "exposed_", "weathered_", "oxidized_", "infested_", "stripped_",
                "chiseled_", "cracked_", "mossy_", "polished_", "smooth_", "cut_"
            )) {
                if (path.startsWith(prefix)) exact[path.removePrefix(prefix)]?.let { return it }
            }

            // Each matching suffix tries the bare base, then base_planks, then base_block.
            // "spruce_fence_gate" skips "_fence" because it does not end with it, then
            // "_fence_gate" leaves "spruce" and finds "spruce_planks". "quartz_stairs" ends at
            // "quartz_block".
            for (suffix in listOf(
                "_slab", "_stairs", "_wall", "_fence", "_fence_gate", "_pressure_plate",
                "_trapdoor", "_door", "_bricks", "_tiles"
            )) {
                // A suffix that matches but finds no table entry falls through to the next suffix
                // rather than returning.
                if (!path.endsWith(suffix)) continue
                val base = path.removeSuffix(suffix)
                (exact[base] ?: exact[base + "_planks"] ?: exact[base + "_block"])?.let { return it }
            }

            // copper by oxidation stage
            if (path.contains("oxidized")) return BlockLook(0x52A383)
            if (path.contains("weathered")) return BlockLook(0x6C9F6E)
            if (path.contains("exposed")) return BlockLook(0xA17E68)
            if (path.contains("copper")) return BlockLook(0xC07E5F)
        }

        // small or see-through blocks are skipped
        if (path.endsWith("_button") || path.endsWith("_sign") || path.endsWith("_wall_sign")
            || path.endsWith("_hanging_sign") || path.endsWith("_sapling") || path.endsWith("_torch")
            || path.endsWith("_rail") || path.endsWith("_flower") || path.endsWith("_coral_fan")
            || path.endsWith("_coral_wall_fan") || path.endsWith("_mushroom") || path.endsWith("_pane")
            || path.endsWith("_glass") || path.endsWith("_head") || path.endsWith("_skull")
            || path.endsWith("_candle") || path == "candle"
        ) return BlockLook.SKIP
        // The skip rules above apply to every namespace and run before this line. Any leaves still
        // left, such as another mod's leaves, fall back to the oak foliage look with its FOLIAGE
        // tint.
        if (path.endsWith("_leaves")) return BlockLook(0x59AE30, BlockLook.Tint.FOLIAGE)

        // unknown wood falls back to oak
        if (path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_stem") || path.endsWith("_hyphae")) {
            // Unknown logs, wood, stems and hyphae take the oak log colour from the exact table.
            return BlockLook(0x6B5132)
        }
        // Unknown planks take the oak planks colour.
        if (path.endsWith("_planks")) return BlockLook(0xA2834F)
        // Every ore path not already resolved gets the stone grey, including deepslate ore
        // variants.
        if (path.endsWith("_ore")) return BlockLook(0x7D7D7D)
        // Coral blocks and coral plants share one colour; fans were already skipped above.
        if (path.endsWith("_coral_block") || path.endsWith("_coral")) return BlockLook(0xC7577A)
        // From here on, the first substring found wins. "mod:sandstone_bricks" becomes sand
        // because "sand" is tested before "stone" and "brick".
        if (path.contains("grass")) return BlockLook(0x7FB238, BlockLook.Tint.GRASS)
        if (path.contains("sand")) return BlockLook(0xDBD3A0)
        if (path.contains("stone") || path.contains("brick")) return BlockLook(0x7D7D7D)
        if (path.contains("dirt")) return BlockLook(0x8F6B4D)
        if (path.contains("snow")) return BlockLook(0xFAFAFA)
        if (path.contains("ice")) return BlockLook(0xA0BCFE)
        // Only this heuristic sets the water flag, matching the explicit water entries in the
        // exact table.
        if (path.contains("water")) return BlockLook(0x3F76E4, BlockLook.Tint.WATER, water = true)
        if (path.contains("lava")) return BlockLook(0xD5591A)

        // DEFAULT is reached only after every earlier rule has missed.
        return BlockLook(DEFAULT)
    }

    /** Multiply each channel of a colour by a factor. */
    fun darken(rgb: Int, factor: Double): Int {
        // Each channel is multiplied and then truncated by toInt. coerceIn clamps the result, so a
        // factor above 1 saturates at 255 and a negative factor gives 0. For example, 0x804020
        // with factor 0.5 gives 0x402010.
        val r = (((rgb shr 16) and 0xFF) * factor).toInt().coerceIn(0, 255)
        val g = (((rgb shr 8) and 0xFF) * factor).toInt().coerceIn(0, 255)
        val b = ((rgb and 0xFF) * factor).toInt().coerceIn(0, 255)
        // Bits above the low 24 of the input, such as an alpha byte, are dropped from the result.
        return (r shl 16) or (g shl 8) or b
    }

    /** Linear blend of two colours; t = 0 gives [a], t = 1 gives [b]. */
    fun mix(a: Int, b: Int, t: Double): Int = (
        (mixChannel(a, t, b, 16) shl 16) or (mixChannel(a, t, b, 8) shl 8) or mixChannel(a, t, b, 0)
    )

    /**
     * Each channel is a weighted sum, truncated toward zero. t outside 0..1 extrapolates and is
     * then clamped to 0..255. For example, a = 0x000000, b = 0xFFFFFF and t = 0.5 give 127.5 per
     * channel, which becomes 0x7F7F7F.
     */
    private fun mixChannel(a: Int, t: Double, b: Int, shift: Int) =
        (((a shr shift) and 0xFF) * (1 - t) + ((b shr shift) and 0xFF) * t).toInt().coerceIn(0, 255)
}
