package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.game.launch.SessionIdRedactor
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Cloud-Hosting ist nicht erreichbar oder hat einen Fehler gemeldet. Die Anzeige nutzt immer
 * den übersetzten Text aus [CloudErrorStrings]; [status], [code] und [detail] dienen nur der
 * Diagnose.
 *
 * [detail] wird vor dem Speichern von Zugangsdaten bereinigt und auf 1000 Zeichen gekürzt.
 */
class CloudUnavailableException(
    val status: Int?,
    val code: String?,
    rawDetail: String,
    cause: Throwable? = null,
) : UserFacingException(
    UiText.of(CloudErrorStrings.unavailable),
    cause,
) {
    /**
     * Redaction runs on the full text before the 1000-character cut.
     */
    val detail: String = SessionIdRedactor.redactCredentials(rawDetail)
        .take(1000)

    /**
     * Kurzfassung für den Fehlerbericht: [detail] (falls nicht leer), gefolgt von Code und
     * HTTP-Status in Klammern; fehlende Werte erscheinen als „-".
     */
    val report: String get() = buildList {
        // A blank detail is left out, so the report may be only the parenthesis.
        detail.takeIf(String::isNotBlank)?.let(::add)
        // With code null and status 503 this gives "(-, HTTP 503)".
        val codeParen = "(" + (code ?: "-") + ", HTTP " + (status ?: "-") + ")"
        add(codeParen)
    }.joinToString(" ")
}
