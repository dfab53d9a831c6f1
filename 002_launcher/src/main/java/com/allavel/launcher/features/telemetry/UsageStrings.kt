/*
 * Holds paired English and Spanish texts for the usage-statistics switch, its hint, the preview
 * dialog and the notice used when an outside kill switch is set.
 */
package com.allavel.launcher.features.telemetry

import com.allavel.launcher.i18n.Tr

/** Catalog strings for the usage-statistics switch + the preview dialog. */
object UsageStrings {
    val title = Tr("Anonymous usage statistics", "Estadísticas de uso anónimas")
    val switch = Tr("Send anonymous usage statistics", "Enviar estadísticas de uso anónimas")
    /**
     * The two language versions of this hint list the same sent and withheld items, so a change to
     * one list needs the same change in the other.
     */
    val hint = Tr(
        "Once a day the launcher sends counts of the launcher sections and " +
            "Allavel Client modules in use and, per launch, the Minecraft version, loader, a crash " +
            "category and a performance bucket. No account, id, IP address, name, server, " +
            "path or text is sent or stored.",
        "Una vez al día el launcher envía recuentos de las secciones del launcher y los módulos de " +
            "Allavel Client en uso y, por lanzamiento, la versión de Minecraft, el cargador, una " +
            "categoría de fallo y un nivel de rendimiento. No se envía ni se guarda ninguna cuenta, " +
            "id, dirección IP, nombre, servidor, ruta ni texto.",
    )
    /**
     * Label for opening the preview; previewTitle below heads that dialog.
     */
    val view = Tr("View what is sent", "Ver qué se envía")
    val previewTitle = Tr("What the next report contains", "Qué contiene el próximo informe")
    /**
     * Each language quotes its own title text ("Anonymous usage statistics", "Estadísticas de uso
     * anónimas"), so renaming title means editing this quote too.
     */
    val previewNote = Tr(
        "This is exactly what is sent, at most once a day. The \"Anonymous usage statistics\" " +
            "switch on the Allavel Client's General page stops it for that game.",
        "Esto es exactamente lo que se envía, como máximo una vez al día. El interruptor " +
            "\"Estadísticas de uso anónimas\" de la página General de Allavel Client lo detiene para ese juego.",
    )
    /**
     * The property and environment variable names appear literally in both languages and do not
     * follow renames elsewhere.
     */
    val killed = Tr(
        "A switch (-Dallavel.telemetry=false, ALLAVEL_TELEMETRY=0 or DO_NOT_TRACK=1) is set: " +
            "nothing is counted or sent.",
        "Hay un interruptor activo (-Dallavel.telemetry=false, ALLAVEL_TELEMETRY=0 o DO_NOT_TRACK=1): " +
            "no se cuenta ni se envía nada.",
    )
}
