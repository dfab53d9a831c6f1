/*
 * Holds the Cloud account screen's user-facing text as Tr pairs, with the English string first and
 * the Spanish string second, grouped by the section that uses them. Callers fill the placeholders
 * in java.util.Formatter style, so both strings in a pair must take the same arguments in the same
 * order.
 */
package com.allavel.launcher.features.cloud

import com.allavel.launcher.i18n.Tr

/**
 * Strings for the Cloud account surface — notifications, referrals, account
 * settings and API keys. English and Spanish.
 */
object CloudAccountStrings {

    // entry point + common
    val account = Tr("Cloud account", "Cuenta de Cloud")
    val accountSubtitle = Tr(
        "Notifications, referrals, settings and API keys",
        "Notificaciones, referidos, ajustes y claves de API",
    )

    // notifications
    val notifications = Tr("Notifications", "Notificaciones")
    /**
     * Takes one integer, the unread count, so 3 gives "3 unread".
     */
    val unread = Tr("%d unread", "%d sin leer")
    val markAllRead = Tr("Mark all as read", "Marcar todo como leído")
    val markRead = Tr("Mark as read", "Marcar como leído")
    val noNotifications = Tr("You're all caught up.", "Estás al día.")

    // referrals
    val referrals = Tr("Referrals", "Referidos")
    /**
     * Takes two integers: first the friend's discount, then the referrer's share. Each %% prints a
     * literal percent sign, so 20 and 10 give "friends get 20% off, you earn 10% of what they
     * pay". The Spanish string puts a space before the sign.
     */
    val referralHint = Tr(
        "Share your link: friends get %d%% off, you earn %d%% of what they pay.",
        "Comparte tu enlace: tus amigos obtienen un %d %% de descuento y tú ganas el %d %% de lo que pagan.",
    )
    val yourCode = Tr("Your code", "Tu código")
    val shareLink = Tr("Share link", "Enlace para compartir")
    /**
     * Takes three counts, always in the order clicks, sign-ups, pending.
     */
    val referralStats = Tr("%d clicks · %d sign-ups · %d pending", "%d clics · %d registros · %d pendientes")
    /**
     * Takes two amounts as already formatted strings. Kotlin leaves a $ that is followed by % as a
     * literal character, so no escape is needed. English puts the dollar sign before the amount
     * and Spanish puts it after.
     */
    val earned = Tr("Earned $%s · paid out $%s", "Ganado %s $ · pagado %s $")
    val referredBy = Tr("You were referred by %s", "Te refirió %s")
    val claimCode = Tr("Have a referral code?", "¿Tienes un código de referido?")
    val code = Tr("Code", "Código")
    val claim = Tr("Claim", "Canjear")
    val claimed = Tr("Referral code applied", "Código de referido aplicado")
    val referralCode = Tr("Referral code", "Código de referido")
    val contactSupport = Tr("Contact support", "Contactar con soporte")

    // account settings
    val settings = Tr("Account settings", "Ajustes de la cuenta")
    val aiEnabled = Tr("Enzica AI features", "Funciones de IA de Enzica")
    val aiHint = Tr(
        "Let Enzica read your servers' logs to help you.",
        "Permite que Enzica lea los registros de tus servidores para ayudarte.",
    )
    val marketing = Tr("News and offers by email", "Noticias y ofertas por correo")
    val profileHint = Tr(
        "Your name, email and password are managed in your Allavel account on the website.",
        "Tu nombre, correo y contraseña se gestionan en tu cuenta de Allavel en la web.",
    )

    // API keys
    val apiKeys = Tr("API keys", "Claves de API")
    val apiKeysHint = Tr(
        "Keys let your own scripts use the Cloud API. Treat them like passwords.",
        "Las claves permiten que tus propios scripts usen la Cloud API. Trátalas como contraseñas.",
    )
    val newKey = Tr("Create key", "Crear clave")
    val keyName = Tr("Key name", "Nombre de la clave")
    val scopes = Tr("Permissions", "Permisos")
    val expires = Tr("Expires", "Caduca")
    val never = Tr("Never", "Nunca")
    /**
     * Takes one integer, the number of days.
     */
    val days = Tr("%d days", "%d días")
    val keyCreatedTitle = Tr("Your new API key", "Tu nueva clave de API")
    val noKeys = Tr("No API keys.", "No hay claves de API.")
    /**
     * Takes two strings. The ellipsis always follows the first one, and the pattern is the same in
     * both languages.
     */
    val keyLine = Tr("%s… · %s", "%s… · %s")
    val lastUsed = Tr("last used %s", "último uso %s")
    val revoke = Tr("Revoke", "Revocar")
    /**
     * Takes one string, which is inserted between the verb and the question mark.
     */
    val revokeTitle = Tr("Revoke %s?", "¿Revocar %s?")
    val revokeBody = Tr(
        "Anything using this key stops working right away. This can't be undone.",
        "Todo lo que use esta clave dejará de funcionar al instante. No se puede deshacer.",
    )
    val revoked = Tr("Key revoked", "Clave revocada")
    val keysNeedPaid = Tr(
        "API keys need a paid plan or Cloud balance.",
        "Las claves de API necesitan un plan de pago o saldo de Cloud.",
    )
}
