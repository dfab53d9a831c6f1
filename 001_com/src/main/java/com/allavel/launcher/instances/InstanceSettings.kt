package com.allavel.launcher.instances

import kotlinx.serialization.Serializable

/**
 * Per-instance settings: Java version, RAM, JVM arguments, window size and
 * GPU options. Every field is an override: null/empty means "not set".
 */
@Serializable
data class InstanceSettings(
    /** Minimum heap in MB. */
    val minMemoryMb: Int? = null,
    /** Maximum heap in MB. */
    val maxMemoryMb: Int? = null,
    /** Extra JVM arguments. */
    val jvmArgs: String = "",
    /** Path of the Java executable. */
    val javaPath: String? = null,
    /** Window size of the game. */
    val resolution: WindowResolution? = null,
    /** Environment variables for the game process. */
    val env: Map<String, String> = emptyMap(),
    /** Start the game in fullscreen. */
    val fullscreen: Boolean = false,
    /** Required Java major version. */
    val javaMajor: Int? = null,
    /** Command run before launch. */
    val preLaunchCommand: String = "",
    /** Wait for the pre-launch command to finish before starting the game. */
    val preLaunchCommandBlocking: Boolean = true,
    /** Command run after the game exits. */
    val postExitCommand: String = "",
    /** Command prefixed to the game launch command. */
    val wrapperCommand: String = "",
    /** Use the dedicated GPU. */
    val dedicatedGpu: Boolean? = null,
    /** Server port the instance is set to; cleared on import. */
    val serverPort: Int? = null,
)
