/*
 * Holds the texts that the Microsoft and Xbox Live sign-in code can show. Each entry passes an
 * English text and then its Spanish counterpart to Tr. The object only holds values, with no state
 * and no required call order. Where an entry has a placeholder, both languages carry the same one,
 * so a single argument fits either text.
 */
package com.allavel.launcher.auth.microsoft

import com.allavel.launcher.i18n.Tr

/**
 * User-facing texts for the Microsoft sign-in flow.
 */
object MsaStrings {
    /**
     * The wording states the rule that offline play depends on: the account must have signed in
     * successfully on this computer before.
     */
    val offlineUnavailable = Tr(
        "Offline play needs an account that signed in successfully on this computer before. " +
        "Sign in again when you are online.",
        "Jugar sin conexión requiere una cuenta que ya haya iniciado sesión correctamente en " +
        "este equipo. Vuelve a iniciar sesión cuando tengas conexión.",
    )
    /**
     * Quotes the service error text "Invalid app registration" as is in both languages and advises
     * removing the custom client ID setting to fall back to the standard sign-in.
     */
    val appNotApproved = Tr(
        "Minecraft rejected the configured Azure application (\"Invalid app registration\"). " +
        "Its client ID must be approved by Mojang for the Minecraft API " +
        "(https://aka.ms/mce-reviewappid); remove the setting to use the standard sign-in.",
        "Minecraft rechazó la aplicación de Azure configurada (\"Invalid app registration\"). " +
        "Mojang debe aprobar su ID de cliente para la API de Minecraft " +
        "(https://aka.ms/mce-reviewappid); quita el ajuste para usar el inicio de sesión estándar.",
    )
    /**
     * The %s sits mid-sentence before the client ID advice, so the inserted detail reads best as a
     * short phrase; each variant has exactly one %s.
     */
    val invalidClient = Tr(
        "Microsoft rejected the sign-in application: %s. " +
        "If this build sets its own Azure client ID, check that the app allows " +
        "personal Microsoft accounts and public client flows.",
        "Microsoft rechazó la aplicación de inicio de sesión: %s. " +
        "Si esta compilación usa su propio ID de cliente de Azure, comprueba que la " +
        "aplicación permita cuentas personales de Microsoft y flujos de cliente público.",
    )
    /**
     * Generic fallback with one %s for the failure detail; the entries after it cover expiry,
     * decline, ownership and state cases.
     */
    val oauthFailed = Tr("Microsoft sign-in failed: %s", "Error al iniciar sesión con Microsoft: %s")
    val codeExpired = Tr("The sign-in code expired. Start again to get a new code.",
        "El código de inicio de sesión caducó. Vuelve a empezar para obtener uno nuevo.")
    val declined    = Tr("Sign-in was declined on the Microsoft page.",
        "El inicio de sesión fue rechazado en la página de Microsoft.")
    val sessionExpired = Tr("This Microsoft session expired. Sign in again.",
        "Esta sesión de Microsoft caducó. Vuelve a iniciar sesión.")
    val notOwned    = Tr(
        "This Microsoft account does not own Minecraft: Java Edition. Buy it at minecraft.net or " +
        "use an account with Xbox Game Pass for PC.",
        "Esta cuenta de Microsoft no tiene Minecraft: Java Edition. Cómpralo en minecraft.net " +
        "o usa una cuenta con Xbox Game Pass para PC.",
    )
    /**
     * Unlike notOwned, the account here does own the game, so the remedy is choosing a profile
     * name and then signing in again.
     */
    val noProfile   = Tr(
        "This account owns Minecraft but has no Java profile yet (common with Xbox Game Pass). " +
        "Open the official Minecraft Launcher once, or minecraft.net, to choose a profile name, " +
        "then sign in again.",
        "Esta cuenta tiene Minecraft pero aún no tiene un perfil de Java (habitual con Xbox Game " +
        "Pass). Abre una vez el Minecraft Launcher oficial, o minecraft.net, para elegir un " +
        "nombre de perfil y vuelve a iniciar sesión.",
    )
    /**
     * Covers a response from a different sign-in attempt; the text tells the user it was ignored
     * and that they must start over.
     */
    val stateMismatch = Tr(
        "The Microsoft sign-in response did not match this sign-in attempt and was ignored. " +
        "Start again.",
        "La respuesta del inicio de sesión de Microsoft no correspondía a este intento y " +
        "se ignoró. Vuelve a empezar.",
    )

    /**
     * Each xsts entry names one Xbox Live refusal reason, and xstsUnknown serves as the fallback
     * for any other code.
     */
    val xstsBanned = Tr("This Xbox account is banned from Xbox Live.",
        "Esta cuenta de Xbox está suspendida de Xbox Live.")
    val xstsNoXbox = Tr(
        "This Microsoft account has no Xbox profile. Create one at xbox.com (sign in once and " +
        "accept the terms), then try again.",
        "Esta cuenta de Microsoft no tiene perfil de Xbox. Crea uno en xbox.com (inicia sesión " +
        "una vez y acepta los términos) y vuelve a intentarlo.",
    )
    val xstsCountry = Tr("Xbox Live is not available in this account's country or region.",
        "Xbox Live no está disponible en el país o región de esta cuenta.")
    val xstsAdult   = Tr(
        "This account needs adult verification on the Xbox website before it can play.",
        "Esta cuenta necesita verificación de adulto en el sitio web de Xbox antes de poder jugar.",
    )
    val xstsChild   = Tr(
        "This is a child account. An adult must add it to a Microsoft family group " +
        "(account.microsoft.com/family) and allow Minecraft before it can sign in.",
        "Esta es una cuenta infantil. Un adulto debe añadirla a un grupo familiar de Microsoft " +
        "(account.microsoft.com/family) y permitir Minecraft antes de iniciar sesión.",
    )
    /**
     * Uses %d rather than %s in both variants, so the error code is inserted as a whole number.
     */
    val xstsUnknown = Tr("Xbox Live refused the sign-in (error %d).",
        "Xbox Live rechazó el inicio de sesión (error %d).")
}
