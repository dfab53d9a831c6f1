package com.allavel.launcher.features.friends

import com.allavel.launcher.core.storage.JsonFileStore
import kotlinx.coroutines.flow.StateFlow
import java.nio.file.Path

class PlayedTogether(file: Path) {

    private val store = JsonFileStore(
        file = file,
        serializer = PlayedTogetherFile.serializer(),
        default = { PlayedTogetherFile() },
    )

    val state: StateFlow<PlayedTogetherFile> = store.state

    // Time of the previous record call, used to work out how long the
    // session since then lasted; 0 until the first call.
    @Volatile
    private var lastCheck: Long = 0

    // Adds the current session for everyone on the same server as the user.
    fun record(myServer: String?, friends: List<Friend>, now: Long = System.currentTimeMillis()) {
        // The first pass folds in no time at all.
        val previousMs = if (lastCheck == 0L) 0L else now - lastCheck
        // Updated before the early returns, so time spent off a server or with no friends there is
        // never credited later; calls at 1000 and 61000 give 60000 ms.
        lastCheck = now

        val me = PlayedTogetherRules.normalize(myServer) ?: return
        val party = PlayedTogetherRules.together(myServer, friends)
        if (party.isEmpty()) return

        store.update { file ->
            val updated = party.associate { friend ->
                val existing = file.friends[friend.userId] ?: PlayedWith()
                friend.userId to PlayedTogetherRules.add(existing, me, now, previousMs)
            }
            // Map plus replaces only party members' entries, so other friends keep their totals.
            file.copy(friends = file.friends + updated)
        }
    }

    fun of(friendId: String): PlayedWith? = store.value.friends[friendId]

    fun forget(friendId: String): PlayedTogetherFile =
        store.update { it.copy(friends = it.friends - friendId) }
}
