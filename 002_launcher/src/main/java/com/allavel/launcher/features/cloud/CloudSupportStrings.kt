/*
 * Holds the English and Spanish user-facing text for the Enzica assistant screen, its diagnosis
 * and automatic-fix steps, the plugin installer, the link confirmation and support tickets. Each
 * value is a Tr built from the English string first and its Spanish counterpart second. The object
 * keeps no state beyond these fixed values, so screens can read them in any order. Texts that
 * contain %s expect the caller to supply one value per placeholder, and each Spanish text keeps
 * the same placeholders in the same order as its English one, so the same arguments fit either
 * language.
 */
package com.allavel.launcher.features.cloud

import com.allavel.launcher.i18n.Tr

/** The Enzica assistant screen and the support-ticket flows. */
object CloudSupportStrings {
    /**
     * The name is the same in both languages, so the two strings are identical.
     */
    val enzica = Tr("Enzica", "Enzica")
    val enzicaSubtitle = Tr(
        "Allavel's AI helper for your servers and plans",
        "La asistente de IA de Allavel para tus servidores y planes",
    )
    val aboutServer = Tr("About server", "Sobre el servidor")
    val noServer = Tr("No specific server", "Ningún servidor en concreto")
    val askHint = Tr(
        "Ask Enzica anything about your server…",
        "Pregunta a Enzica lo que quieras sobre tu servidor…",
    )
    val thinking = Tr("Enzica is thinking…", "Enzica está pensando…")
    val you = Tr("You", "Tú")
    val limitReached = Tr(
        "You've reached today's Enzica limit. Try again tomorrow.",
        "Has alcanzado el límite de Enzica de hoy. Vuelve a intentarlo mañana.",
    )
    val disabledAi = Tr(
        "Enzica is turned off for your account (website settings).",
        "Enzica está desactivada en tu cuenta (ajustes de la web).",
    )
    /**
     * The Spanish text is two literals joined with +, and the space before the closing quote of
     * the first part keeps "piden" and "confirmación" apart in the joined string.
     */
    val aiNotice = Tr(
        "Answers are written by AI and may be wrong. Links ask before they open.",
        "Las respuestas las escribe una IA y pueden contener errores. Los enlaces piden " +
            "confirmación antes de abrirse.",
    )
    val planAssistant = Tr("Plan assistant", "Asistente de planes")
    val planAssistantHint = Tr(
        "Not sure which plan you need? Describe what you want to run.",
        "¿No sabes qué plan necesitas? Describe lo que quieres ejecutar.",
    )

    // Diagnosis.
    val diagnose = Tr("Diagnose", "Diagnosticar")
    val diagnoseHint = Tr(
        "Enzica reads the latest log and config to find out why the server is failing.",
        "Enzica lee el registro y la configuración más recientes para averiguar por qué falla el servidor.",
    )
    val diagnosing = Tr("Diagnosing…", "Diagnosticando…")
    val noProblem = Tr("No crash found in the latest log.", "No se encontró ningún fallo en el último registro.")
    /**
     * The caller supplies the cause text, so "Disk full" gives "Cause: Disk full" or "Causa: Disk
     * full".
     */
    val rootCause = Tr("Cause: %s", "Causa: %s")
    val severity = Tr("Severity: %s", "Gravedad: %s")
    val proposedFix = Tr("Suggested fix: %s", "Solución sugerida: %s")
    val autoFix = Tr("Fix it for me", "Arréglalo por mí")
    val autoFixTitle = Tr("Let Enzica fix the server?", "¿Dejar que Enzica arregle el servidor?")
    val autoFixBody = Tr(
        "Enzica makes a backup, applies the fix and restarts the server.",
        "Enzica hace una copia, aplica la solución y reinicia el servidor.",
    )
    val fixed = Tr("Fixed: %s", "Arreglado: %s")
    val diagnoseFirst = Tr(
        "Run the diagnosis again before applying a fix.",
        "Vuelve a ejecutar el diagnóstico antes de aplicar una solución.",
    )
    val fixAction = Tr("Action: %s", "Acción: %s")
    /**
     * This takes two values in a fixed order, name then value, and the text is the same in both
     * languages, so arguments "max-players" and "20" give "max-players = 20".
     */
    val fixParam = Tr("%s = %s", "%s = %s")
    val fixUnderstand = Tr(
        "I understand this stops or changes the server",
        "Entiendo que esto detiene o cambia el servidor",
    )
    /**
     * The %s comes after a full sentence and a space, so the caller's detail is appended as a
     * second sentence, as in "Enzica couldn't fix it automatically. Port in use".
     */
    val notFixed = Tr("Enzica couldn't fix it automatically. %s", "Enzica no pudo arreglarlo automáticamente. %s")
    val needsPro = Tr("Automatic fixes need a paid plan.", "Los arreglos automáticos necesitan un plan de pago.")

    // Plugin installer.
    val installWithEnzica = Tr("Install a plugin with Enzica", "Instalar un plugin con Enzica")
    val pluginName = Tr("Plugin name, e.g. EssentialsX", "Nombre del plugin, p. ej. EssentialsX")
    val install = Tr("Install", "Instalar")

    // Link confirmation before opening in the browser.
    val openLinkTitle = Tr("Open this link?", "¿Abrir este enlace?")
    /**
     * The \n puts the supplied link on its own line below the sentence, so a long address does not
     * run on from the text.
     */
    val openLinkBody = Tr("It opens in your browser:\n%s", "Se abrirá en tu navegador:\n%s")
    val openLink = Tr("Open", "Abrir")

    // Tickets.
    val support = Tr("Support", "Soporte")
    val supportSubtitle = Tr("Tickets with the Allavel team", "Tickets con el equipo de Allavel")
    val newTicket = Tr("New ticket", "Nuevo ticket")
    val subject = Tr("Subject", "Asunto")
    val message = Tr("Describe the problem", "Describe el problema")
    val category = Tr("Category", "Categoría")
    val catServer = Tr("Server", "Servidor")
    val catBilling = Tr("Billing", "Facturación")
    val catSuggestion = Tr("Suggestion", "Sugerencia")
    val catOther = Tr("Other", "Otro")
    val priority = Tr("Priority", "Prioridad")
    val prioLow = Tr("Low", "Baja")
    val prioNormal = Tr("Normal", "Normal")
    val prioHigh = Tr("High", "Alta")
    val prioUrgent = Tr("Urgent", "Urgente")
    val relatedServer = Tr("Server (optional)", "Servidor (opcional)")
    val send = Tr("Send", "Enviar")
    val ticketCreated = Tr("Ticket sent. The team usually answers within a day.", "Ticket enviado. El equipo suele responder en un día.")
    val noTickets = Tr("No tickets yet.", "Todavía no hay tickets.")
    /**
     * The status value is shown as the caller gives it, with only the label translated.
     */
    val status = Tr("Status: %s", "Estado: %s")
    val staffReplied = Tr("New reply", "Respuesta nueva")
    val team = Tr("Allavel team", "Equipo de Allavel")
    val reply = Tr("Write a reply", "Escribe una respuesta")
    val replySent = Tr("Reply sent", "Respuesta enviada")
    val noAttachments = Tr(
        "Attachments aren't supported yet; paste text or a link instead.",
        "Todavía no se pueden adjuntar archivos; pega texto o un enlace.",
    )
    val closedHint = Tr(
        "This ticket is resolved. Open a new one if you need more help.",
        "Este ticket está resuelto. Abre uno nuevo si necesitas más ayuda.",
    )
}
