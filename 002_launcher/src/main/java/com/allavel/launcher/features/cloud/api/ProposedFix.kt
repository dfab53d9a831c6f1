package com.allavel.launcher.features.cloud.api

import kotlinx.serialization.json.JsonPrimitive

/** A proposed fix with the settings patch it would apply. */
data class ProposedFix(
    val actionType: String,
    val title: String,
    val description: String?,
    val patch: Map<String, JsonPrimitive>,
) {
    /**
     * Only these four types are destructive; any other action type counts as not.
     */
    val destructive: Boolean get() =
        actionType in setOf("switch_java", "fix_port", "fix_jar", "fix_flags")
}
