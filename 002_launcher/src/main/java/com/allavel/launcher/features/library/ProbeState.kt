package com.allavel.launcher.features.library

import com.allavel.launcher.game.java.JavaVersionInfo

/** Result of probing a Java path. */
internal sealed interface ProbeState {
    data object Idle : ProbeState
    data object Probing : ProbeState
    /**
     * Only Found carries data; every other outcome is a bare marker.
     */
    data class Found(val info: JavaVersionInfo) : ProbeState
    /** The path does not point to a usable Java runtime. */
    data object NotJava : ProbeState
    data object Missing : ProbeState
    /** The path is not absolute. */
    data object NotAbsolute : ProbeState
}
