/*
 * Says whether sleep is supported; the timeout, wake-on-join and current sleeping fields may each
 * be null.
 */
package com.allavel.launcher.features.cloud.panel

data class FlexSleep(
    val supported: Boolean,
    val sleepTimeoutMinutes: Int?,
    val autoWakeOnJoin: Boolean?,
    val sleeping: Boolean?,
)
