package com.allavel.launcher.features.hosting.local

import java.util.Locale

/**
 * server.properties 정형 필드 schema.
 *
 * - **malformed/과대 입력 방어**: 필드별 값 공간이 [normalize]로 닫힌다.
 *   Choice/Number = allowlist, Toggle = true|false, Motd = `\r` 제거 +
 *   길이 상한(개행 1개 허용), Text = `\r\n` 제거 + 길이 상한. 거부는
 *   throw/crash가 아닌 null.
 */
object ServerPropertyFields {

    sealed interface Type {
        data class Choice(val options: List<String>) : Type
        data class Number(val min: Int, val max: Int) : Type
        data object Toggle : Type
        data object Motd : Type
        data object Text : Type
    }

    data class Field(val key: String, val type: Type, val default: String)

    val GAMEMODE = Field(
        "gamemode",
        Type.Choice(listOf("survival", "creative", "adventure", "spectator")),
        "survival"
    )
    val DIFFICULTY = Field(
        "difficulty",
        Type.Choice(listOf("peaceful", "easy", "normal", "hard")),
        "easy"
    )
    val MAX_PLAYERS = Field("max-players", Type.Number(1, 1000), "20")
    val MOTD = Field("motd", Type.Motd, "A Minecraft Server")
    val VIEW_DISTANCE = Field("view-distance", Type.Number(3, 32), "10")
    val SIMULATION_DISTANCE = Field("simulation-distance", Type.Number(3, 32), "10")

    val PVP = Field("pvp", Type.Toggle, "true")
    val ONLINE_MODE = Field("online-mode", Type.Toggle, "true")
    val WHITELIST = Field("white-list", Type.Toggle, "false")
    val ENFORCE_WHITELIST = Field("enforce-whitelist", Type.Toggle, "false")
    val SPAWN_PROTECTION = Field("spawn-protection", Type.Number(0, 1000), "16")
    val ALLOW_FLIGHT = Field("allow-flight", Type.Toggle, "false")
    val HARDCORE = Field("hardcore", Type.Toggle, "false")

    // 월드 생성 관여 필드 — [ALL] 에는 포함되지 않는다.
    val LEVEL_SEED = Field("level-seed", Type.Text, "")
    // allowlist = 빌트인 5종.
    val LEVEL_TYPE = Field(
        "level-type",
        Type.Choice(
            listOf(
                "minecraft:normal", "minecraft:flat",
                "minecraft:large_biomes", "minecraft:amplified",
                "minecraft:single_biome_surface"
            )
        ),
        "minecraft:normal"
    )
    val LEVEL_NAME = Field("level-name", Type.Text, "world")

    val ALL: List<Field> = listOf(
        GAMEMODE, DIFFICULTY, MAX_PLAYERS, MOTD,
        VIEW_DISTANCE, SIMULATION_DISTANCE,
        PVP, ONLINE_MODE, WHITELIST, ENFORCE_WHITELIST,
        SPAWN_PROTECTION, ALLOW_FLIGHT, HARDCORE
    )

    /**
     * 사용자 입력 → server.properties **키 레벨** 값. allowlist 밖/범위 밖/
     * 길이 초과시 null(거부). Choice 는 옵션 id 또는 `minecraft:` 접두를 뗀
     * 단축형과 매칭해 옵션 id 를 돌려주고, Number 는 범위+정규화 문자열,
     * Toggle 은 true|false, Motd 는 개행 1개 허용, Text 는 단일행.
     */
    fun normalize(field: Field, input: String): String? = when (val type = field.type) {
        is Type.Choice -> {
            val v = input.trim().lowercase()
            // Returns the stored option id, not the input; "flat" matches "minecraft:flat", and
            // ids without the prefix match only themselves.
            type.options.firstOrNull { it == v || it.removePrefix("minecraft:") == v }
        }
        is Type.Number -> input.trim().toIntOrNull()
            ?.takeIf { it in type.min..type.max }?.toString()
        // Output is always lowercase, so "TRUE" becomes "true".
        Type.Toggle -> input.trim().lowercase().takeIf { it == "true" || it == "false" }
        // Stripping '\r' first makes "\r\n" count as one newline; the 512 limit applies after
        // stripping.
        Type.Motd -> input.replace("\r", "")
            .takeIf { it.length <= 512 && it.count { c -> c == '\n' } <= 1 }
        // Line breaks are removed rather than rejected; an empty result is accepted.
        Type.Text -> input.replace("\r", "").replace("\n", "")
            .takeIf { it.length <= 256 }
    }

    /**
     * `level-type` 값 정규화. 관례형(`flat`/`largebiomes`/`amplified` 등)·
     * 빈 값·null 을 정본 id 로 정규화하고, 콜론 없는 그 외 값은
     * `minecraft:` 접두를 붙인다.
     */
    fun levelTypeOf(raw: String?): String {
        // Null maps to normal without checking anything else; surrounding blanks count as empty.
        val v = raw?.lowercase()?.trim() ?: return "minecraft:normal"
        return when (v) {
            "largebiomes", "large_biomes" -> "minecraft:large_biomes"
            "normal", "", "default" -> "minecraft:normal"
            "flat" -> "minecraft:flat"
            "amplified" -> "minecraft:amplified"
            else -> if (':' in v) v else "minecraft:$v"
        }
    }
}
