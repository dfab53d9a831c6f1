package com.allavel.launcher.core.modrinth

import kotlinx.serialization.Serializable

/** A duration as Modrinth's Rust backend writes it: whole seconds plus nanoseconds. */
@Serializable
data class RustDuration(
    val secs: Long = 0,
    val nanos: Int = 0,
) {
    val millis: Long get() = secs * 1000 + nanos / 1_000_000
}
