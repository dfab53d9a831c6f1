package com.allavel.launcher.features.cloud.api

/** Estimated server cost in USD, per hour and per month. */
data class Estimate(val hourlyUsd: Double, val monthlyUsd: Double)
