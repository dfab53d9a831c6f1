/*
 * Holds the English and Spanish templates for confirmation prompts and notifications, in which the
 * first argument names who is asking to change files or mods in an instance or to start the game.
 * Each pair must keep the same placeholders in number, order and type, so one argument list fits
 * either language.
 */
package com.allavel.launcher.features.modules.host

import com.allavel.launcher.i18n.Tr

object HostStrings {
    /**
     * Uses a single unnumbered %s, so it takes exactly one argument.
     */
    val confirmTitle = Tr("%s wants to make a change", "%s quiere hacer un cambio")

    /**
     * Arguments, in order: requester, file name, a value shown in parentheses, and instance.
     */
    val writeFile = Tr(
        "%1\$s wants to write \"%2\$s\" (%3\$s) in instance %4\$s.",
        "%1\$s quiere escribir \"%2\$s\" (%3\$s) en la instancia %4\$s.",
    )

    val deleteFile = Tr(
        "%1\$s wants to delete \"%2\$s\" from instance %3\$s.",
        "%1\$s quiere eliminar \"%2\$s\" de la instancia %3\$s.",
    )

    val installMods = Tr(
        "%1\$s wants to install these files into instance %2\$s:",
        "%1\$s quiere instalar estos archivos en la instancia %2\$s:",
    )

    /**
     * With "a.jar" and "b.jar", this gives "a.jar (replaces b.jar)".
     */
    val replaceLine = Tr("%1\$s (replaces %2\$s)", "%1\$s (reemplaza a %2\$s)")

    val enableMod = Tr(
        "%1\$s wants to enable the mod \"%2\$s\" in instance %3\$s.",
        "%1\$s quiere activar el mod \"%2\$s\" en la instancia %3\$s.",
    )

    val disableMod = Tr(
        "%1\$s wants to disable the mod \"%2\$s\" in instance %3\$s.",
        "%1\$s quiere desactivar el mod \"%2\$s\" en la instancia %3\$s.",
    )

    val removeMod = Tr(
        "%1\$s wants to delete the mod \"%2\$s\" from instance %3\$s.",
        "%1\$s quiere eliminar el mod \"%2\$s\" de la instancia %3\$s.",
    )

    val launch = Tr(
        "%1\$s wants to start %2\$s with your Microsoft account.",
        "%1\$s quiere iniciar %2\$s con tu cuenta de Microsoft.",
    )

    /**
     * %3$d needs an integral value. For example, 120 gives "(up to 120 s)".
     */
    val testLaunch = Tr(
        "%1\$s wants to run a test launch of %2\$s with your Microsoft account. The game opens and closes automatically (up to %3\$d s).",
        "%1\$s quiere hacer un inicio de prueba de %2\$s con tu cuenta de Microsoft. El juego se abre y se cierra solo (hasta %3\$d s).",
    )

    /**
     * Both languages share the same text because it has only placeholders and punctuation.
     */
    val notification = Tr("%1\$s: %2\$s", "%1\$s: %2\$s")

    val notificationWithBody = Tr("%1\$s: %2\$s — %3\$s", "%1\$s: %2\$s — %3\$s")
}
