package com.allavel.launcher.features.hosting.share

import androidx.compose.runtime.MutableState

import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.Tr

/**
 * Prüft die manuell eingegebene Adresse (ohne gültigen Port wird 25565 verwendet). Ein gefundener
 * [DetectedServer] wird als Ergebnis angezeigt und an [onFound] weitergereicht; bei einer
 * [ShareException] wird deren Fehlertext angezeigt. Danach endet die Prüfung in jedem Fall.
 */
internal suspend fun probeManualAddress(
    controller: ShareController,
    foundLabel: Tr,
    language: Language,
    onFound: (DetectedServer) -> Unit,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    resultState: MutableState<Pair<Boolean, String>?>,
    checkingState: MutableState<Boolean>,
) = try {
    val host = manualAddressHost(hostState)
    // An empty or non-numeric port falls back to 25565, e.g. "abc" gives 25565.
    val port = manualAddressPort(portState).toIntOrNull() ?: 25565
    val s = controller.probeAddress(host, port)
    val kind = if (s.kind == ShareKind.BEDROCK) "Bedrock" else "Java"
    // The label shows the MOTD, or the version when the MOTD is blank.
    setManualAddressResult(resultState, true to foundLabel.resolve(language, kind, s.motd.ifBlank { s.version }))
    // Runs only after the success result is stored.
    onFound(s)
} catch (e: ShareException) {
    setManualAddressResult(resultState, false to e.error.text.resolve(language))
} finally {
    // Checking is cleared after success, after a ShareException, and after any other exception.
    setManualAddressChecking(checkingState, false)
}
