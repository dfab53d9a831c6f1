/*
 * Holds the fixed two-language text for the safety settings screens as read-only properties of one
 * object. They are grouped in order: streamer mode, crash reports, privacy data, signed-in devices
 * and the support bundle. Each property is built once, with the English text as the first argument
 * and the Spanish text as the second. Nothing here picks a language or fills in values. Texts with
 * % specifiers are templates that their callers complete, so both languages of a value carry the
 * same specifiers in the same positions. No property changes after the object is initialized, so
 * the values can be read in any order.
 */
package com.allavel.launcher.features.safety

import com.allavel.launcher.i18n.Tr

/** All user-facing copy of the streamer mode, crash report, privacy, device and support bundle settings. */
public object SafetySettingsStrings {
    /**
     * The section heading and the switch label below carry identical text in both languages. They
     * are separate values, so either can be reworded without affecting the other.
     */
    public val streamerTitle: Tr =
        Tr("Streamer mode", "Modo streamer")
    public val streamerOn: Tr =
        Tr("Streamer mode", "Modo streamer")
    public val streamerOnHint: Tr =
        Tr(
            "Hide what viewers should not see, in the launcher and in the Allavel Client.",
            "Oculta lo que los espectadores no deben ver, en el launcher y en Allavel Client.",
        )
    /**
     * statusAuto below names the same two programs, so renaming or adding a program here means
     * editing that value too, in both languages.
     */
    public val streamerAuto: Tr =
        Tr("Turn on while OBS or Streamlabs runs", "Activar mientras OBS o Streamlabs estén abiertos")
    public val streamerAutoHint: Tr =
        Tr(
            "Checks the running programs by name every few seconds; nothing else is read.",
            "Comprueba los programas abiertos por su nombre cada pocos segundos; no se lee nada más.",
        )
    public val hideNames: Tr =
        Tr("Hide friend names", "Ocultar nombres de amigos")
    public val hideAddresses: Tr =
        Tr("Hide server and world addresses", "Ocultar direcciones de servidores y mundos")
    public val hideMessages: Tr =
        Tr("Hide direct messages", "Ocultar mensajes directos")
    public val hideCoordinates: Tr =
        Tr("Hide coordinates in the Allavel Client HUD", "Ocultar coordenadas en el HUD de Allavel Client")

    /**
     * Three status texts for the same setting. statusOn and statusAuto both start with "On"; the
     * automatic variant adds its reason in parentheses, so the user can tell the two apart.
     */
    public val statusOff: Tr =
        Tr("Off", "Desactivado")
    public val statusOn: Tr =
        Tr("On", "Activado")
    public val statusAuto: Tr =
        Tr("On (OBS or Streamlabs is running)", "Activado (OBS o Streamlabs está abierto)")
    /**
     * Long texts are joined from pieces with +. Every piece but the last ends with a space, which
     * is the only thing separating the joined words; dropping it fuses them, e.g. "settingwhile".
     */
    public val clientNote: Tr =
        Tr(
            "In the game, turn on the Streamer mode module of the Allavel Client; it follows this setting " +
                "while the game was started from the launcher.",
            "En el juego, activa el módulo Modo streamer de Allavel Client; sigue este ajuste mientras el " +
                "juego se haya iniciado desde el launcher.",
        )

    public val crashTitle: Tr =
        Tr("Crash reports", "Informes de fallos")
    public val crashSwitch: Tr =
        Tr("Send anonymous crash reports", "Enviar informes de fallos anónimos")
    public val crashHint: Tr =
        Tr(
            "When the launcher crashes, the error type and the code locations involved are counted on " +
                "this PC and sent once at the next start. No messages, file paths, account, PC or IP " +
                "information is sent.",
            "Cuando el launcher falla, el tipo de error y los lugares del código implicados se cuentan " +
                "en este PC y se envían una vez en el siguiente inicio. No se envían mensajes, rutas de " +
                "archivos ni datos de la cuenta, del PC o de la IP.",
        )
    /**
     * The single %d takes a count. Under java.util.Formatter rules, 2 gives "Waiting to be sent:
     * 2" and "Pendientes de envío: 2".
     */
    public val crashPending: Tr =
        Tr("Waiting to be sent: %d", "Pendientes de envío: %d")
    public val crashPreview: Tr =
        Tr("Show what is sent", "Ver lo que se envía")
    public val crashPreviewTitle: Tr =
        Tr("What the next report sends", "Lo que envía el próximo informe")
    public val crashNothing: Tr =
        Tr("Nothing to send.", "Nada que enviar.")

    public val privacyTitle: Tr =
        Tr("Privacy", "Privacidad")
    public val privacyHint: Tr =
        Tr(
            "What the Allavel Launcher service stores about your account. Deleting cannot be undone.",
            "Lo que el servicio del Allavel Launcher guarda de tu cuenta. Borrar no se puede deshacer.",
        )
    public val privacySignIn: Tr =
        Tr("Sign in to Allavel to see what is stored about your account.",
            "Inicia sesión en Allavel para ver lo que se guarda de tu cuenta.")
    /**
     * The $ is escaped because in a Kotlin string a bare $ followed by a letter starts a template;
     * the backslash leaves the literal positional specifier %1$d. Filled with 3, 1, 0, 2, the
     * English reads "Friends: 3 friends, 1 requests, 0 blocked, 2 nicknames".
     */
    public val privacyFriends: Tr =
        Tr(
            "Friends: %1\$d friends, %2\$d requests, %3\$d blocked, %4\$d nicknames",
            "Amigos: %1\$d amigos, %2\$d solicitudes, %3\$d bloqueados, %4\$d apodos",
        )
    /**
     * A text with no specifiers for the case it names, where there is no friend profile to count.
     */
    public val privacyNoProfile: Tr =
        Tr("Friends: no friend profile", "Amigos: sin perfil de amigos")
    public val privacyFriendsHint: Tr =
        Tr(
            "Deleting removes your friend profile, friends, requests, invites, nicknames, your blocks " +
                "and every message with your friends (both sides).",
            "Borrar elimina tu perfil de amigos, tus amigos, solicitudes, invitaciones, apodos, tus " +
                "bloqueos y todos los mensajes con tus amigos (de ambos lados).",
        )
    /**
     * The arguments are sent count, received count and days kept, in that order. For example, 10,
     * 4, 30 gives "Messages: 10 sent, 4 received (kept 30 days)"; the Spanish uses the same
     * indices.
     */
    public val privacyMessages: Tr =
        Tr(
            "Messages: %1\$d sent, %2\$d received (kept %3\$d days)",
            "Mensajes: %1\$d enviados, %2\$d recibidos (se guardan %3\$d días)",
        )
    public val privacyMessagesHint: Tr =
        Tr(
            "Deleting removes the messages you sent; messages you received belong to the conversation " +
                "and go with your friends data.",
            "Borrar elimina los mensajes que enviaste; los recibidos son parte de la conversación y se " +
                "borran con los datos de amigos.",
        )
    /**
     * This template mixes types. %1$d needs an integer, while %2$s accepts any value through its
     * string form, so the second slot carries text rather than a count.
     */
    public val privacySync: Tr =
        Tr("Cloud sync: %1\$d items, %2\$s", "Sincronización: %1\$d elementos, %2\$s")
    /**
     * Both slots are integers. For example, 12, 5 gives "Enzica: 12 requests on 5 days".
     */
    public val privacyAi: Tr =
        Tr("Enzica: %1\$d requests on %2\$d days", "Enzica: %1\$d solicitudes en %2\$d días")
    public val privacyAiHint: Tr =
        Tr(
            "Conversations with Enzica are never stored; only daily counts for the daily limit. Today's " +
                "count stays.",
            "Las conversaciones con Enzica nunca se guardan; solo recuentos diarios para el límite " +
                "diario. El de hoy se conserva.",
        )
    /**
     * privacyPresence and privacyNoPresence are the two forms of the online status line. Only the
     * first takes an argument: its %s is the last-seen value as text.
     */
    public val privacyPresence: Tr =
        Tr("Online status: last seen %s", "Estado en línea: visto por última vez %s")
    public val privacyNoPresence: Tr =
        Tr("Online status: none stored", "Estado en línea: nada guardado")
    public val privacyRatings: Tr =
        Tr("Ratings and tips: %d", "Valoraciones y consejos: %d")
    public val privacyDevices: Tr =
        Tr("Signed-in devices: %d", "Dispositivos con sesión: %d")
    /**
     * The largest template, with six positional integers in this order: shared instances, joined,
     * share links, modules, publisher keys, reports. The Spanish keeps the same indices in the
     * same order, so one argument list serves both languages.
     */
    public val privacyElsewhere: Tr =
        Tr(
            "Also stored and managed on their own pages: %1\$d shared instances (%2\$d joined), " +
                "%3\$d share links, %4\$d modules and %5\$d publisher keys. Reports you filed (%6\$d) stay " +
                "with moderation.",
            "También guardado y gestionado en sus propias páginas: %1\$d instancias compartidas (%2\$d a " +
                "las que te uniste), %3\$d enlaces compartidos, %4\$d módulos y %5\$d claves de publicación. " +
                "Las denuncias que hiciste (%6\$d) se quedan con moderación.",
        )
    public val privacyCloud: Tr =
        Tr(
            "Allavel Cloud servers, billing and your Allavel account itself are managed on account-portal.example.",
            "Los servidores de Allavel Cloud, la facturación y tu propia cuenta de Allavel se gestionan en account-portal.example.",
        )
    public val privacyExport: Tr =
        Tr("Export my data", "Exportar mis datos")
    /**
     * The single %s receives the location the export was saved to.
     */
    public val privacyExported: Tr =
        Tr("Saved your data to %s", "Tus datos se guardaron en %s")
    public val privacyDeleteTitle: Tr =
        Tr("Delete this data?", "¿Borrar estos datos?")
    /**
     * The %s comes first and is followed by a space and the fixed warning, so the inserted text
     * should end with its own punctuation. For example, "Deleting removes the messages you sent."
     * yields "Deleting removes the messages you sent. This cannot be undone."
     */
    public val privacyDeleteBody: Tr =
        Tr("%s This cannot be undone.", "%s No se puede deshacer.")
    public val privacyDeleted: Tr =
        Tr("Deleted.", "Borrado.")
    public val privacyRefresh: Tr =
        Tr("Refresh", "Actualizar")

    public val devicesTitle: Tr =
        Tr("Signed-in devices", "Dispositivos con sesión iniciada")
    public val devicesHint: Tr =
        Tr(
            "PCs signed in to your Allavel account in the Allavel Launcher. Signing one out takes " +
                "effect at once; it has to sign in again.",
            "PCs con tu cuenta de Allavel iniciada en el Allavel Launcher. Cerrar la sesión de uno " +
                "tiene efecto al momento; tendrá que iniciarla de nuevo.",
        )
    public val devicesWebNote: Tr =
        Tr(
            "This list is only the launcher's sign-ins. Browser sessions on account-portal.example and Allavel " +
                "Cloud panel API keys are separate and managed there.",
            "Esta lista solo incluye los inicios de sesión del launcher. Las sesiones del navegador en " +
                "account-portal.example y las claves de API del panel de Allavel Cloud son aparte y se gestionan " +
                "allí.",
        )
    public val thisDevice: Tr =
        Tr("This device", "Este dispositivo")
    public val unnamedDevice: Tr =
        Tr("Unnamed PC", "PC sin nombre")
    /**
     * thisDevice and unnamedDevice carry no specifiers. lastSeen has one %s for the last-use
     * value, in the same style as privacyPresence.
     */
    public val lastSeen: Tr =
        Tr("Last used %s", "Último uso %s")
    public val signedOutRemotely: Tr =
        Tr("Signed out", "Sesión cerrada")
    public val signOutDevice: Tr =
        Tr("Sign out", "Cerrar sesión")
    public val signOutOthers: Tr =
        Tr("Sign out all other devices", "Cerrar sesión en los demás dispositivos")
    /**
     * The %s receives the device's display name. signOutConfirmBody covers the single-device case,
     * and signOutOthersBody covers signing out every other listed PC.
     */
    public val signOutConfirmTitle: Tr =
        Tr("Sign out %s?", "¿Cerrar la sesión de %s?")
    public val signOutConfirmBody: Tr =
        Tr(
            "The launcher on that PC is signed out of Allavel the next time it connects.",
            "El launcher de ese PC cerrará la sesión de Allavel la próxima vez que se conecte.",
        )
    public val signOutOthersBody: Tr =
        Tr(
            "Every other PC listed here is signed out of Allavel. This PC stays signed in.",
            "Se cierra la sesión de Allavel en todos los demás PCs de la lista. Este PC sigue con la " +
                "sesión iniciada.",
        )
    /**
     * Text for an empty device list. It carries no specifiers, so it needs no arguments.
     */
    public val noDevices: Tr =
        Tr(
            "No devices yet: this PC appears here after its next sign-in or token refresh.",
            "Aún no hay dispositivos: este PC aparece aquí tras su próximo inicio de sesión o renovación del token.",
        )

    public val supportTitle: Tr =
        Tr("Support bundle", "Paquete de soporte")
    /**
     * Built from + pieces like the other long texts. The trailing space inside each piece is
     * required in both languages.
     */
    public val supportHint: Tr =
        Tr(
            "One zip with system information, recent launcher logs and, if you pick one, an instance's " +
                "setup, mod list and newest game log and crash report. Tokens, account ids, e-mail and IP " +
                "addresses, account names and your user name are removed.",
            "Un zip con la información del sistema, los registros recientes del launcher y, si eliges una, " +
                "la configuración, la lista de mods y el último registro e informe de fallos de una instancia. " +
                "Se quitan los tokens, ids de cuenta, direcciones de correo e IP, nombres de cuentas y tu nombre de usuario.",
        )
    public val supportInstance: Tr =
        Tr("Instance", "Instancia")
    public val supportNoInstance: Tr =
        Tr("Launcher only", "Solo el launcher")
    /**
     * The label ends with a single ellipsis character, not three dots, in both languages. Keep it
     * that way when editing so the two stay alike.
     */
    public val supportCreate: Tr =
        Tr("Create support bundle…", "Crear paquete de soporte…")
    public val supportPreviewTitle: Tr =
        Tr("Support bundle contents", "Contenido del paquete de soporte")
    /**
     * Ends with a colon in both languages, so it reads as an introduction to the list of files
     * shown after it.
     */
    public val supportPreviewBody: Tr =
        Tr("These files go into the zip, already cleaned:", "Estos archivos van en el zip, ya limpios:")
    public val supportSave: Tr =
        Tr("Save zip", "Guardar zip")
    public val supportSaveTitle: Tr =
        Tr("Save support bundle", "Guardar paquete de soporte")
    /**
     * Like privacyExported, this takes one %s for the saved location and no count.
     */
    public val supportSaved: Tr =
        Tr("Support bundle saved: %s", "Paquete de soporte guardado: %s")
}
