package com.allavel.launcher.features.hosting.local

/**
 * Resource use of a process tree. Each field is null when it couldn't be measured
 * (CPU needs two samples before it has a value).
 */
data class ProcessUsage(val memoryBytes: Long?, val cpuPercent: Double?)
