/*
 * Holds the live-sync texts of shared instances as Tr values, each pairing an English text with
 * its Spanish translation in that order. They cover linking a server, auto-publishing, pinning a
 * required pack version, export, syncing a copy, and the prompt shown before joining. Several
 * texts carry placeholders in java.util.Formatter syntax, so arguments must match each
 * placeholder's position and type.
 */
package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.i18n.Tr

/**
 * Strings for the live-sync half of shared instances: linking a server to a shared instance,
 * publishing automatically, and keeping a copy synchronized with its host.
 *
 * The server address works the same whether it points at a server a player runs themselves, an
 * Allavel relay, or Allavel Cloud.
 */
object LiveSyncStrings {

    // Linking a server to a shared instance.
    val serverTitle = Tr("Server", "Servidor")
    /**
     * Help text for the server link; it makes no claim about the address format, which
     * serverAddressHint and invalidAddress spell out.
     */
    val serverHelp = Tr(
        "Works with any Minecraft server, including one you host yourself: no paid hosting needed. " +
            "Link this shared instance to your server and your friends' launchers keep their copy in " +
            "sync with whatever you publish.",
        "Funciona con cualquier servidor de Minecraft, incluido uno que alojes tú mismo: no hace falta " +
            "un hosting de pago. Vincula esta instancia compartida a tu servidor y los launchers de tus " +
            "amigos mantendrán su copia al día con lo que publiques.",
    )
    val serverAddress = Tr("Server address", "Dirección del servidor")
    /**
     * The example uses the host:port form that invalidAddress names as accepted, so the hint and
     * the error describe the same rule.
     */
    val serverAddressHint = Tr(
        "Your own server, an Allavel relay address or Allavel Cloud, for example play.example.com:25565",
        "Tu propio servidor, una dirección de relay de Allavel o Allavel Cloud, por ejemplo play.example.com:25565",
    )
    /**
     * Both languages list the two accepted shapes, host alone or host with port, with the port
     * word translated inside the pattern.
     */
    val invalidAddress = Tr(
        "That is not a valid server address (use host or host:port).",
        "Esa dirección de servidor no es válida (usa host o host:puerto).",
    )
    val linkServer = Tr("Save server", "Guardar servidor")
    val unlinkServer = Tr("Remove link", "Quitar vínculo")
    /**
     * The confirmation tells the user that saving the link alone is not enough and that an update
     * must still be published.
     */
    val serverSaved = Tr("Server linked. Publish an update to let friends know.", "Servidor vinculado. Publica una actualización para avisar a tus amigos.")
    val serverRemoved = Tr("Server link removed.", "Vínculo con el servidor quitado.")

    // Auto-publish.
    val autoPublish = Tr("Publish automatically when I change this instance", "Publicar automáticamente cuando cambie esta instancia")
    /**
     * Both translations name the Publish update action, so the wording must stay in step with that
     * label wherever it is defined.
     */
    val autoPublishBody = Tr(
        "Waits until the changes stop, never while the game is running, and uses the same versions and " +
            "changelog as Publish update.",
        "Espera a que los cambios terminen, nunca mientras el juego está en marcha, y usa las mismas " +
            "versiones y el mismo registro de cambios que Publicar actualización.",
    )

    // Pinning the required version.
    val requiredVersion = Tr("Required pack version", "Versión del paquete requerida")
    /**
     * Shown when no version is pinned; unpin is the matching action that returns to this state.
     */
    val requiredLatest = Tr("The latest stable version", "La última versión estable")
    /**
     * Takes one integer, the pinned version, for example 4 gives "Version 4 (pinned)".
     */
    val requiredPinned = Tr("Version %d (pinned)", "Versión %d (fijada)")
    /**
     * Takes one integer, the version to pin; once pinned, requiredPinned shows the same number.
     */
    val pinCurrent = Tr("Require version %d", "Exigir la versión %d")
    val unpin = Tr("Require the latest", "Exigir la última")
    val requiredSaved = Tr("Required version saved.", "Versión requerida guardada.")

    // Auto-publish changelog and notice.
    val autoChangelog = Tr("Automatic update: %1\$d added, %2\$d removed, %3\$d updated", "Actualización automática: %1\$d añadidos, %2\$d quitados, %3\$d actualizados")
    /**
     * One string argument leads the sentence, before the colon, in both languages.
     */
    val autoPublished = Tr("%s: published an update automatically", "%s: se publicó una actualización automáticamente")

    // Export to .mrpack.
    val exportMrpack = Tr("Export as .mrpack", "Exportar como .mrpack")
    /**
     * Body text for the export option; it promises no Allavel-specific content, only the .mrpack
     * format.
     */
    val exportMrpackBody = Tr(
        "For players who do not use Allavel Launcher. Uses the same exporter as everywhere else.",
        "Para jugadores que no usan Allavel Launcher. Usa el mismo exportador que en el resto del launcher.",
    )

    // Keeping a copy in sync with the host.
    val keepInSync = Tr("Keep in sync with the host", "Mantener sincronizada con el anfitrión")
    /**
     * Lists the guarantees of syncing (restore point first, own files kept, worlds untouched) and
     * the one case that still needs the user, which matches reviewNeeded below.
     */
    val keepInSyncBody = Tr(
        "When the host publishes a new version, this copy updates itself: a restore point first, your " +
            "own files kept, worlds never touched. Updates that add new folders still wait for your " +
            "review.",
        "Cuando el anfitrión publica una versión nueva, esta copia se actualiza sola: antes se crea un " +
            "punto de restauración, tus archivos se conservan y los mundos nunca se tocan. Las " +
            "actualizaciones que añaden carpetas nuevas siguen esperando tu revisión.",
    )
    val syncNow = Tr("Sync now", "Sincronizar ahora")
    /**
     * One string argument, shown after the "Server:" label.
     */
    val linkedServer = Tr("Server: %s", "Servidor: %s")

    // Joining a server that has a linked instance.
    val joinServer = Tr("Join server", "Unirse al servidor")
    /**
     * One string argument is inserted where the new linked instance is named; the note also
     * promises that key binds are left untouched.
     */
    val joinNoteLive = Tr(
        "A new linked instance is created for %s and kept in sync with the host (restore point first, " +
            "worlds and key binds never touched). You can turn that off later.",
        "Se crea una nueva instancia vinculada para %s y se mantiene sincronizada con el anfitrión " +
            "(antes un punto de restauración; los mundos y las asignaciones de teclas nunca se tocan). " +
            "Puedes desactivarlo después.",
    )

    // Sync outcomes.
    val updatingWith = Tr("Updating %1\$s to version %2\$d: %3\$s", "Actualizando %1\$s a la versión %2\$d: %3\$s")
    /**
     * Takes the same first two arguments as updatingWith, a string then an integer, without the
     * trailing detail.
     */
    val updating = Tr("Updating %1\$s to version %2\$d", "Actualizando %1\$s a la versión %2\$d")
    /**
     * Arguments follow the same order as the other sync outcomes: string first, version number
     * second.
     */
    val updated = Tr("%1\$s updated to version %2\$d", "%1\$s actualizada a la versión %2\$d")
    /**
     * Three arguments: a string, then the integer version, then a string detail shown in
     * parentheses; the text promises a retry on the next version.
     */
    val updateFailedRestored = Tr(
        "Could not update %1\$s to version %2\$d (%3\$s). It was put back as it was; it will try again " +
            "with the next version, or press Sync now.",
        "No se pudo actualizar %1\$s a la versión %2\$d (%3\$s). Se dejó como estaba; lo intentará " +
            "con la versión siguiente, o pulsa Sincronizar ahora.",
    )
    /**
     * Same three arguments as updateFailedRestored, but it makes no claim that the copy was put
     * back, and points the user to Restore points or Roll back instead.
     */
    val updateFailed = Tr(
        "Could not update %1\$s to version %2\$d (%3\$s). If anything looks wrong, go back with " +
            "Restore points or Roll back on the instance page.",
        "No se pudo actualizar %1\$s a la versión %2\$d (%3\$s). Si algo parece mal, vuelve atrás con " +
            "Puntos de restauración o Volver atrás en la página de la instancia.",
    )
    /**
     * Written lowercase as a clause rather than a full sentence, so it reads as a detail inside
     * other text.
     */
    val noRestorePoint = Tr("no restore point could be made first, so nothing was changed", "no se pudo crear antes un punto de restauración, así que no se cambió nada")
    /**
     * Matches the rule in autoPublishBody that nothing is published or synced while the game is
     * running.
     */
    val gameRunningNow = Tr("Close the game first, then sync.", "Cierra primero el juego y luego sincroniza.")
    /**
     * Names the Review update action that keepInSyncBody says new-folder updates wait for.
     */
    val reviewNeeded = Tr(
        "This update adds new folders: open Review update to confirm it.",
        "Esta actualización añade carpetas nuevas: abre Revisar actualización para confirmarla.",
    )
    /**
     * Outcome when the copy already has the required version, so nothing is changed.
     */
    val alreadyCurrent = Tr("Already up to date.", "Ya está al día.")

    // The version-mismatch prompt shown before joining.
    val guardTitle = Tr("Different pack version", "Versión del paquete distinta")
    /** "Your copy is version 3, but Summer Realm needs version 5." */
    val guardBehind = Tr(
        "Your copy is version %1\$d, but %2\$s needs version %3\$d. Update first, or you may not be " +
            "able to join.",
        "Tu copia es la versión %1\$d, pero %2\$s necesita la versión %3\$d. Actualiza antes o puede " +
            "que no puedas entrar.",
    )
    /**
     * Same arguments as guardBehind (copy version, name, required version); only the second
     * sentence differs, for a copy whose number is above the required one, for example 6 against
     * 5.
     */
    val guardAhead = Tr(
        "Your copy is version %1\$d, but %2\$s needs version %3\$d. Your pack is newer than the " +
            "server expects, so joining may fail.",
        "Tu copia es la versión %1\$d, pero %2\$s necesita la versión %3\$d. Tu paquete es más " +
            "nuevo de lo que espera el servidor, así que puede que no puedas entrar.",
    )
    /**
     * Button paired with guardBehind's advice to update before joining.
     */
    val updateAndJoin = Tr("Update and join", "Actualizar y unirse")
    /**
     * Alternative button that skips the update despite the mismatch warning.
     */
    val joinAnyway = Tr("Join anyway", "Unirse de todos modos")
}
