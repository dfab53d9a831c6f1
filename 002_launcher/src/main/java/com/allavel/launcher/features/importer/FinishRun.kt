package com.allavel.launcher.features.importer

import kotlin.jvm.internal.Ref

/** Abbruch: Report schreiben und den beendeten, abgebrochenen Zustand veröffentlichen. */
internal suspend fun MigrationRunner.finishRun(
    state: Ref.ObjectRef<MigrationState>,
    results: List<ItemResult>,
    plan: MigrationPlan,
    onState: (MigrationState) -> Unit,
) {
    // The report is written from a copy already marked cancelled with these results, so it matches
    // the published state; results.toList() keeps later list changes out of that state.
    state.publish(
        next =
            state.element.copy(
                running = false,
                current = null,
                results = results.toList(),
                cancelled = true,
                report = writeReport(plan, state.element.copy(results = results, cancelled = true)),
            ),
        onState = onState,
    )
}

/** Merkt sich den neuen Zustand und meldet ihn weiter. */
private fun Ref.ObjectRef<MigrationState>.publish(next: MigrationState, onState: (MigrationState) -> Unit) {
    // Stored before the callback runs, so code reading the ref meets the new state.
    element = next
    onState(next)
}
