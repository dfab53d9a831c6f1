package com.allavel.launcher.features.servers.join

/** The picker's one choice: create a fresh pack instance, or join with this existing game one. */
sealed interface Choice {
    /**
     * Holds only the id; the instance is looked up at join time.
     */
    data class Existing(val instanceId: String) : Choice
    data object New : Choice
}
