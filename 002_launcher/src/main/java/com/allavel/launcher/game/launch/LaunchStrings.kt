/*
 * English and Spanish message pairs for launch errors; each Tr takes the English text first and
 * the Spanish second, and both keep the same placeholders in the same order.
 */
package com.allavel.launcher.game.launch

import com.allavel.launcher.i18n.Tr

/**
 * Messages shown when a launch cannot start.
 */
internal object LaunchStrings {
    /**
     * Takes one %s argument.
     */
    val javaMissing: Tr = Tr(
        "The Java executable configured for this instance does not exist: %s",
        "El ejecutable de Java configurado para esta instancia no existe: %s",
    )
    val javaNotAbsolute: Tr = Tr(
        "The Java executable must be an absolute path: %s",
        "El ejecutable de Java debe ser una ruta absoluta: %s",
    )
    val javaNotJava: Tr = Tr(
        "The executable configured for this instance did not answer as Java: %s",
        "El ejecutable configurado para esta instancia no respondió como Java: %s",
    )
    /**
     * Takes two arguments in order: an integer exit code for %d, then text shown after the line
     * break.
     */
    val preLaunchFailed: Tr = Tr(
        "The pre-launch command failed (exit code %d), so the game was not started.\n%s",
        "El comando previo al inicio falló (código %d), así que el juego no se inició.\n%s",
    )
    /**
     * The %d is a number of seconds; text after the line break fills %s.
     */
    val preLaunchTimedOut: Tr = Tr(
        "The pre-launch command was stopped after %d seconds, so the game was not started.\n%s",
        "El comando previo al inicio se detuvo tras %d segundos, así que el juego no se inició.\n%s",
    )

}
