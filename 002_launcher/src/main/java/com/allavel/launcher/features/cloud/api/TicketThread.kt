package com.allavel.launcher.features.cloud.api

/** Détail d'un ticket = l'entête + le fil de réponses. */
data class TicketThread(val ticket: Ticket, val messages: List<TicketMessage>)
