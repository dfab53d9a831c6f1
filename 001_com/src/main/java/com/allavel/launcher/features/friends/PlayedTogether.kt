package com.allavel.launcher.features.friends

import com.allavel.launcher.core.storage.JsonFileStore
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps, in one JSON file, how long we have played with each friend.
 */
class PlayedTogether(file: Path) {

    private val store = JsonFileStore(
        file = file,
        serializer = PlayedTogetherFile.serializer(),
        default = { PlayedTogetherFile() },
    )

    val state: StateFlow<PlayedTogetherFile> = store.state

    /**
     * The last time [record] ran. 0 before the first call, so the first
     * call credits no time.
     */
    @Volatile private var lastCheck: Long = 0L

    /**
     * For each friend on the same place as us right now, credit the
     * interval since the previous call.
     */
    fun record(
        myServer: String?,
        friends: List<Friend>,
        now: Long = System.currentTimeMillis(),
    ) {
        // Calls at 10_000 and 70_000 credit 60_000 ms each; the first call credits 0.
        val step = if (lastCheck == 0L) 0L else now - lastCheck
        // This is set before the early returns, so time spent off a server or with no friends
        // present is never credited by a later call.
        lastCheck = now

        val mine = PlayedTogetherRules.normalize(myServer) ?: return
        val with = PlayedTogetherRules.together(myServer, friends)
        if (with.isEmpty()) return

        // Map plus replaces only the entries for friends present now; everyone else's history is
        // kept unchanged.
        store.update { file ->
            file.copy(
                friends = file.friends + with.associate { friend ->
                    val before = file.friends[friend.userId] ?: PlayedWith()
                    friend.userId to PlayedTogetherRules.add(before, mine, now, step)
                },
            )
        }
    }

    fun of(friendId: String): PlayedWith? = store.value.friends[friendId]

    /** Forgets someone's history. */
    fun forget(friendId: String): PlayedTogetherFile =
        store.update { it.copy(friends = it.friends - friendId) }
}
