package com.allavel.launcher.features.importer

/** Größe je Quell-Instanz; bekannte Bytes werden übernommen, sonst wird gemessen. */
internal suspend fun MigrationRunner.measureSizes(plan: MigrationPlan): List<Long> =
    plan.instances.map {
        // Known sizes skip measuring; otherwise the instance's own skipWorlds choice is applied.
        it.bytes
            ?: importer
                .measure(it.found, ImportOptions(skipWorlds = it.skipWorlds))
                .bytes
    }
