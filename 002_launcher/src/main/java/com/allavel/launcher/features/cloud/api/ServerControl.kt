/*
 * Declares suspend operations on one server, each taking the server id first: lookup and rename,
 * power, hibernate and wake, console commands and credentials, logs, stats, players, chat,
 * activity, lifecycle progress, SFTP access, reinstall and delete. Several calls return nullable
 * results whose null case is left to implementations.
 */
package com.allavel.launcher.features.cloud.api

/** Operations on a single server's own state. */
interface ServerControl {
    suspend fun get(id: String): ServerSummary?
    suspend fun rename(id: String, name: String, description: String?): ServerSummary?
    suspend fun power(id: String, signal: PowerSignal): PowerResult
    suspend fun hibernate(id: String): String?
    suspend fun wake(id: String): PowerResult
    suspend fun command(id: String, command: String)
    suspend fun consoleCredentials(id: String): ConsoleCredentials
    /**
     * Callers that omit size ask for 150 lines.
     */
    suspend fun logs(id: String, size: Int = 150): List<String>
    suspend fun stats(id: String): ServerStats?
    suspend fun players(id: String): PlayerLists?
    suspend fun playerAction(
        id: String, action: PlayerAction, player: String, reason: String? = null,
    ): String?
    suspend fun chat(id: String): List<ChatMessage>
    suspend fun say(id: String, message: String)
    /**
     * Defaults to 150 entries and no search filter.
     */
    suspend fun activity(id: String, limit: Int = 150, search: String? = null): List<ActivityEntry>
    suspend fun lifecycle(id: String): LifecycleProgress?
    suspend fun sftp(id: String): SftpDetails
    suspend fun resetSftpPassword(id: String): String
    suspend fun reinstall(id: String): String?
    suspend fun delete(id: String): String?
}
