/*
 * Console connection states; only Reconnecting carries data, which is an attempt number and a wait
 * in seconds.
 */
package com.allavel.launcher.features.cloud.console

sealed interface ConsoleStatus {
    data object Connecting : ConsoleStatus
    data object Live : ConsoleStatus
    data class Reconnecting(val attempt: Int, val inSeconds: Int) : ConsoleStatus
    data object Polling : ConsoleStatus
    data object Offline : ConsoleStatus
    data object Closed : ConsoleStatus
}
