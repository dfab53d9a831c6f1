package com.allavel.launcher.features.friends

import com.allavel.launcher.game.launch.GameSession
import kotlinx.coroutines.flow.FlowCollector

internal class LeaderLaunchCollector(
        private val service: PartyService) : FlowCollector<Pair<Map<String, GameSession>, Map<String, String>>> {
    override suspend fun emit(value: Pair<Map<String, GameSession>, Map<String, String>>) {
        val sessions = value.first
        val addresses = value.second
        val party = service._state.value.state?.party
        val leader = service.on() &&
            service.services.settings.current.partyLaunchOnPlay &&
            PartyLogic.isLeader(party, service.me) &&
            party!!.members.size >= 2

        sessions.values.forEach { session ->
            if (service.reported.add(session) && leader) {
                // The address may still be null here.
                service.report(party!!.id, session.instanceId, session.quickPlay, addresses[session.instanceId])
            }
        }

        // Lancement en attente de son adresse : signalé dès que l'adresse est connue.
        val instanceId = service.awaitingAddress ?: return
        val address = addresses[instanceId] ?: return
        // Cleared whether or not a report follows, so a non-leader drops the pending launch.
        service.awaitingAddress = null
        if (leader) {
            service.report(party!!.id, instanceId, sessions[instanceId]?.quickPlay, address)
        }
    }
}
