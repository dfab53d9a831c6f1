package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

/**
 * An array entry inside `arguments.jvm` / `arguments.game` of a version
 * JSON. This is either a plain string, or a rule-gated block whose
 * `value` (a string or array of strings) applies only when its rules match.
 */
@Serializable(with = ArgumentEntrySerializer::class)
sealed interface ArgumentEntry {
    data class Plain(
        val value: String,
    ) : ArgumentEntry

    /**
     * Both a single-string value and an array are held here as a list.
     */
    data class Conditional(
        val rules: List<Rule>,
        val values: List<String>,
    ) : ArgumentEntry
}
