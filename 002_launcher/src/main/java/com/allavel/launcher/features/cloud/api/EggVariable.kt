package com.allavel.launcher.features.cloud.api

/** A server-type (egg) variable: env var name, description, whether the user may
 *  edit it, and its validation rules. */
data class EggVariable(
    val name: String,
    val env: String,
    val description: String?,
    val editable: Boolean,
    val rules: String?,
)
