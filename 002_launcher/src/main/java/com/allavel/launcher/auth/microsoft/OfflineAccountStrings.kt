/*
 * Holds the English and Spanish copy for offline accounts, each as a Tr pair whose %s placeholders
 * appear in the same order in both languages. OfflineAccounts.refusal returns needsOwner, badName
 * or duplicate as the reason an offline account cannot be added.
 */
package com.allavel.launcher.auth.microsoft

import com.allavel.launcher.i18n.Tr

/**
 * Copy for offline accounts, kept apart from the Microsoft strings.
 */
object OfflineAccountStrings {
    val offline = Tr("Offline", "Sin conexión")
    val offlineAccount = Tr("Offline account", "Cuenta sin conexión")

    val add = Tr("Add offline account", "Añadir cuenta sin conexión")

    val needsOwner = Tr(
        "Offline accounts need a Microsoft account that owns Minecraft",
        "Las cuentas sin conexión necesitan una cuenta de Microsoft que tenga Minecraft",
    )

    val needsOwnerLong = Tr(
        "Offline accounts need a Microsoft account that owns Minecraft: Java Edition on this launcher. Add one, then try again.",
        "Las cuentas sin conexión necesitan una cuenta de Microsoft con Minecraft: Java Edition en este launcher. Añade una e inténtalo de nuevo.",
    )

    /**
     * Takes one argument, the offline account's name, which fills the single %s in both languages.
     */
    val cannotLaunch = Tr(
        "%s is an offline account and needs a Microsoft account that owns Minecraft on this launcher. Sign in with one to play with it again.",
        "%s es una cuenta sin conexión y necesita una cuenta de Microsoft con Minecraft en este launcher. Inicia sesión con una para volver a jugar con ella.",
    )

    /**
     * Restates the rule in OfflineAccounts.isValidName: 3 to 16 characters, each an ASCII letter,
     * digit or underscore. Update both together if the pattern changes.
     */
    val badName = Tr("Use 3 to 16 letters, numbers or underscores.", "Usa de 3 a 16 letras, números o guiones bajos.")
    /**
     * Shown when an existing offline name matches ignoring case, so "Steve" blocks "steve".
     */
    val duplicate = Tr("An offline account with this name already exists.", "Ya existe una cuenta sin conexión con este nombre.")

    val name = Tr("Player name", "Nombre de jugador")
    val dialogBody = Tr(
        "Plays singleplayer and servers in offline mode with this name. Online-mode servers, Realms, skin changes and chat signing need a Microsoft account.",
        "Permite jugar en un jugador y en servidores en modo sin conexión con este nombre. Los servidores en modo online, Realms, cambiar la skin y la firma del chat necesitan una cuenta de Microsoft.",
    )
    /**
     * Reads the same in both languages, and its one %s takes the UUID text.
     */
    val uuid = Tr("UUID: %s", "UUID: %s")
    val skinNote = Tr("Uses the default skin (Steve or Alex).", "Usa la skin predeterminada (Steve o Alex).")

    val added = Tr("Added the offline account %s", "Se añadió la cuenta sin conexión %s")
    /**
     * Takes two arguments in this order: what is launched, then the offline account name. The
     * Spanish text keeps that order.
     */
    val launchingOffline = Tr(
        "Launching %s with the offline account %s (offline-mode servers only)",
        "Iniciando %s con la cuenta sin conexión %s (solo servidores en modo sin conexión)",
    )

    val inactive = Tr(
        "Can't launch until a Microsoft account that owns Minecraft is added",
        "No puede iniciarse hasta que se añada una cuenta de Microsoft con Minecraft",
    )
}
