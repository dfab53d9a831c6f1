package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.cloud.api.Plan

/** An item to order: either a catalog plan or a custom resource configuration. */
sealed interface OrderItem {
    data class CatalogPlan(val plan: Plan) : OrderItem
    /**
     * Units follow the field names; monthlyUsd is nullable, so a price may be absent.
     */
    data class CustomPlan(
        val ramMb: Int,
        val cpuPercent: Int,
        val storageMb: Int,
        val backups: Int,
        val allocations: Int,
        val monthlyUsd: Double?,
    ) : OrderItem
}
