/*
 * Holds the fixed account and sign-in panel copy as one singleton of read-only values, each built
 * from an English string followed by its Spanish counterpart. There is no mutable state and no
 * call order to respect; as a Kotlin object, everything is created once on first access. Entries
 * with %s placeholders must be given a matching number of arguments, and each English/Spanish pair
 * keeps the same count and order of placeholders. The values group into Allavel sign-in, account
 * management, code-based Microsoft sign-in and window-based Microsoft sign-in.
 */
package com.allavel.launcher.i18n

/** Account & Allavel sign-in panel copy. */
object AccountStrings {
    val microsoftAccount = Tr("Microsoft account", "Cuenta de Microsoft")
    val notSignedIn = Tr("Not signed in", "Sin iniciar sesión")
    val signInToPlay = Tr("Sign in to play", "Inicia sesión para jugar")
    val addMicrosoftAccount = Tr("Add Microsoft account", "Añadir cuenta de Microsoft")

    val allavelAccount = Tr("Allavel account", "Cuenta de Allavel")
    val signInAllavel = Tr("Sign in to Allavel", "Iniciar sesión en Allavel")
    val signOut = Tr("Sign out of Allavel", "Cerrar sesión de Allavel")
    val cancelAllavelSignIn = Tr("Cancel Allavel sign-in", "Cancelar el inicio de sesión en Allavel")
    val allavelSigningIn = Tr("Finish signing in in your browser…", "Termina de iniciar sesión en tu navegador…")
    /**
     * One %s placeholder in both languages, so both strings take the same single argument.
     */
    val allavelSignedIn = Tr("Signed in to Allavel as %s", "Sesión iniciada en Allavel como %s")
    val allavelSignedOut = Tr("Signed out of Allavel", "Sesión de Allavel cerrada")

    val manageAccounts = Tr("Manage accounts", "Administrar cuentas")
    val active = Tr("Active", "Activa")
    val removeAccount = Tr("Remove account", "Quitar cuenta")
    /**
     * A single %s appears mid-sentence in both languages. Adding a second placeholder to only one
     * language would make the two strings need different argument counts.
     */
    val removeAccountConfirm = Tr(
        "Remove %s from this launcher? You can sign in again at any time.",
        "¿Quitar %s de este launcher? Puedes volver a iniciar sesión cuando quieras.",
    )
    val signedInAs = Tr("Signed in as %s", "Sesión iniciada como %s")

    /**
     * Same wording as msSignInWindow further down, but a separate value, so editing one leaves the
     * other unchanged.
     */
    val msTitle = Tr("Sign in with Microsoft", "Iniciar sesión con Microsoft")
    val msIntro =
        Tr(
            "Minecraft: Java Edition requires a Microsoft account that owns the game.",
            "Minecraft: Java Edition requiere una cuenta de Microsoft que tenga el juego.",
        )
    val msRequesting = Tr("Requesting a sign-in code…", "Solicitando un código de inicio de sesión…")
    val msStep1 = Tr("1. Open the Microsoft sign-in page", "1. Abre la página de inicio de sesión de Microsoft")
    val msStep2 = Tr("2. Enter this code", "2. Introduce este código")
    val msCopyCode = Tr("Copy code", "Copiar código")
    val msCopyAndOpen = Tr("Copy code and open microsoft.com/link", "Copiar el código y abrir microsoft.com/link")
    /**
     * The lone %s stands where the sign-in address goes, so the Spanish text must keep exactly one
     * placeholder too.
     */
    val msOpenFailed = Tr(
        "Your browser could not be opened. Go to %s yourself and enter the code.",
        "No se pudo abrir tu navegador. Ve tú mismo a %s e introduce el código.",
    )
    val msCodeOnlyHint = Tr(
        "On this computer you sign in with a short code in your own browser.",
        "En este equipo inicias sesión con un código corto en tu propio navegador.",
    )
    /**
     * The parenthesised %s holds the reason the window failed to start, and it keeps that position
     * in both languages.
     */
    val msWindowFallback = Tr(
        "The sign-in window could not start (%s). Sign in with this code instead.",
        "No se pudo abrir la ventana de inicio de sesión (%s). Inicia sesión con este código.",
    )
    val msWaiting = Tr("Waiting for you to finish in the browser…", "Esperando a que termines en el navegador…")
    val msVerifying = Tr("Verifying your Minecraft license…", "Verificando tu licencia de Minecraft…")
    /**
     * Takes one argument in both languages; the Spanish text wraps it in inverted and closing
     * exclamation marks.
     */
    val msSuccess = Tr("Welcome, %s!", "¡Bienvenido, %s!")
    val msTryAgain = Tr("Try again", "Intentar de nuevo")

    // In-launcher window sign-in.
    val msSignInWindow = Tr("Sign in with Microsoft", "Iniciar sesión con Microsoft")
    val msUseCode = Tr("Use a code instead", "Usar un código")
    val msUseWindow = Tr("Use the sign-in window instead", "Usar la ventana de inicio de sesión")
    /**
     * Each fragment before + ends in a space, because the concatenation adds none; dropping that
     * space would run two words together.
     */
    val msWindowHint =
        Tr(
            "Microsoft's sign-in page opens in a small window. Your password goes only to Microsoft; " +
                "the launcher keeps the resulting sign-in on this computer.",
            "La página de inicio de sesión de Microsoft se abre en una ventana pequeña. " +
                "Tu contraseña solo va a Microsoft; el launcher guarda la sesión " +
                "resultante en este equipo.",
        )
    val msCodeHint =
        Tr(
            "Or sign in in your own browser with a short code (works everywhere).",
            "O inicia sesión en tu propio navegador con un código corto (funciona en cualquier equipo).",
        )
    val msWindowOpening = Tr("Opening the Microsoft sign-in window…", "Abriendo la ventana de inicio de sesión de Microsoft…")
    val msWindowWaiting = Tr("Finish signing in in the Microsoft window…", "Termina de iniciar sesión en la ventana de Microsoft…")
    /**
     * Two placeholders, in the order download size then on-disk size, in both languages. Callers
     * must pass the arguments in that order, or the figures swap in the message.
     */
    val msEngineNeeded =
        Tr(
            "The sign-in window needs the launcher's built-in web engine (Chromium): a one-time download " +
                "of about %s (about %s on disk), also used by the Allavel Cloud panel. " +
                "You can also sign in with a code instead.",
            "La ventana de inicio de sesión necesita el motor web integrado del launcher (Chromium): " +
                "una descarga única de unos %s (unos %s en disco), que también usa el panel de " +
                "Allavel Cloud. También puedes iniciar sesión con un código.",
        )
}
