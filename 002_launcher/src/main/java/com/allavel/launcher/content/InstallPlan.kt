package com.allavel.launcher.content

data class InstallPlan(
    val instanceId: String,
    val items: List<PlanItem>,
    val skipped: List<Skip>,
    val suggestions: List<Suggestion> = emptyList(),
    val skipInfo: Map<String, SkipInfo> = emptyMap(),
    val trashReplaced: Boolean = false,
) {
    val empty: Boolean get() = items.isEmpty()
    val dependencies: List<PlanItem> get() = items.filter { it.dependency }
    val blocked: List<Candidate> get() = items.map { it.candidate }.filter { !it.downloadable }
    val missing: List<Skip> get() = skipped.filter { it.reason == SkipReason.NO_COMPATIBLE_VERSION }
}
