/*
 * Groups a summary, ordered change steps, problem messages and a rejected count.
 */
package com.allavel.launcher.features.aiassist.change

data class ChangePlan(
    val summary: String,
    val steps: List<ChangeStep>,
    val problems: List<String>,
    val rejected: Int,
)
