/*
 * Lists exactly three setup options, so a `when` over them needs no else branch.
 */
package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.api.OwnedPlan

/** How a server is set up. */
sealed interface SetupKind {
    data class Slot(val plan: OwnedPlan) : SetupKind
    /**
     * Values are taken as given, with no range checks.
     */
    data class Flex(val ramMb: Int, val cpuPercent: Int, val storageMb: Int) : SetupKind
    /**
     * Holds no data, so one shared instance serves every use.
     */
    data object Free : SetupKind
}
