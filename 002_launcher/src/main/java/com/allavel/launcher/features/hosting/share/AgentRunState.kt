/*
 * Sealed set of agent connection states; only Retrying and Online carry data.
 */
package com.allavel.launcher.features.hosting.share

/**
 * État de la connexion à l'agent.
 */
sealed interface AgentRunState {
    data object Connecting : AgentRunState
    data object Stopped : AgentRunState
    data class Retrying(val detail: String) : AgentRunState
    /**
     * Being a Set, each node name appears at most once.
     */
    data class Online(val nodes: Set<String>) : AgentRunState
}
