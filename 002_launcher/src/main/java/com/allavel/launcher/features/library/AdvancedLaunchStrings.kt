/*
 * Keeps the English and Spanish wording for the advanced launch settings as named values of one
 * object. Some texts carry format specifiers such as %d and %s, so callers must supply matching
 * arguments in that order. Both languages use the same specifiers, so one argument list fits
 * either.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.i18n.Tr

/** Strings of the advanced launch section. */
object AdvancedLaunchStrings {
    val advanced = Tr("Advanced", "Avanzado")
    val advancedHint = Tr(
        "Java, game window, environment variables and launch commands",
        "Java, ventana del juego, variables de entorno y comandos de inicio",
    )
    val javaManaged = Tr(
        "Managed Java of a specific version",
        "Java gestionado de una versión concreta",
    )
    val javaManagedHint = Tr(
        "Downloaded by the launcher (Mojang builds, Eclipse Temurin otherwise)",
        "Lo descarga el launcher (compilaciones de Mojang o, si no, Eclipse Temurin)",
    )
    val javaProbing = Tr("Checking this Java…", "Comprobando este Java…")
    /**
     * Expects an integer then a string; with 17 and "x" it reads Java 17 (x).
     */
    val javaFound = Tr("Java %d (%s)", "Java %d (%s)")
    val javaFileMissing = Tr("This file does not exist", "Este archivo no existe")
    val javaNotJava = Tr("This file did not answer as Java", "Este archivo no respondió como Java")
    val javaNotAbsolute = Tr(
        "Use the full (absolute) path of the java executable",
        "Usa la ruta completa (absoluta) del ejecutable de Java",
    )
    /**
     * The %s takes the launcher's default window setting, shown in parentheses.
     */
    val windowLauncherDefault = Tr("Launcher default (%s)", "Predeterminado del launcher (%s)")
    val windowGameDefault = Tr("Game default size", "Tamaño predeterminado del juego")
    val fullscreen = Tr("Fullscreen", "Pantalla completa")
    /**
     * Its %s receives the line that failed the NAME=value form.
     */
    val envInvalid = Tr("Not NAME=value: line %s", "No es NOMBRE=valor: línea %s")
    val commands = Tr("Launch commands", "Comandos de inicio")
    val wrapper = Tr("Wrapper command", "Comando envoltorio")
    val wrapperHint = Tr(
        "Put in front of the java command, e.g. gamemoderun or prime-run (a program on PATH or an absolute path)",
        "Se antepone al comando de java, p. ej. gamemoderun o prime-run (un programa del PATH o una ruta absoluta)",
    )
    val preLaunch = Tr("Pre-launch command", "Comando previo al inicio")
    /**
     * The %d is the time limit in whole seconds, so it needs an integer argument.
     */
    val preLaunchHint = Tr(
        "Runs before the game; if it fails (or runs longer than %d s) the game does not start",
        "Se ejecuta antes del juego; si falla (o tarda más de %d s) el juego no se inicia",
    )
    val postExit = Tr("Post-exit command", "Comando al salir")
    val postExitHint = Tr(
        "Runs after the game exits",
        "Se ejecuta cuando el juego termina",
    )
    val usesDefault = Tr("Blank: launcher default (%s)", "Vacío: predeterminado del launcher (%s)")
    /**
     * The backslashes escape each dollar sign, so Kotlin keeps $INST_NAME and the others as
     * literal text instead of string templates; %s names what the commands run through.
     */
    val placeholders = Tr(
        "Commands run in the instance folder through %s. Available as environment variables: \$INST_NAME, \$INST_ID, \$INST_DIR, \$INST_MC_DIR, \$INST_JAVA.",
        "Los comandos se ejecutan en la carpeta de la instancia mediante %s. Disponibles como variables de entorno: \$INST_NAME, \$INST_ID, \$INST_DIR, \$INST_MC_DIR, \$INST_JAVA.",
    )
}
