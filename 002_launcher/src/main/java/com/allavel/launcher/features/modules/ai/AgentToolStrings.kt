/*
 * Holds paired English and Spanish format templates for the human lines that describe tool calls
 * and test launches. Templates with one placeholder use %s, and those with two use %1$s and %2$s.
 * In every two-argument template here, the first argument says where the action happens and the
 * second says what it acts on.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.i18n.Tr

/** Bilingual templates describing tool calls. */
internal object AgentToolStrings {
    /**
     * This is the only template with no placeholder, so it needs no arguments.
     */
    val listInstances = Tr(en = "List your instances", es = "Listar tus instancias")
    val getInstance = Tr(en = "Inspect instance %s", es = "Revisar la instancia %s")
    val readLog = Tr(en = "Read the latest log of %s", es = "Leer el último registro de %s")
    val readCrash = Tr(en = "Read the crash report of %s", es = "Leer el informe de error de %s")
    /**
     * Both arguments join into one path: for example, "Survival" and "mods" give "List files in
     * Survival/mods".
     */
    val listFiles = Tr(en = "List files in %1\$s/%2\$s", es = "Listar archivos en %1\$s/%2\$s")
    /**
     * The positional indexes let the file name (argument 2) print before the place (argument 1).
     * The arguments still come in the same order as in listFiles.
     */
    val readFile = Tr(en = "Read %2\$s in %1\$s", es = "Leer %2\$s en %1\$s")
    val listWorlds = Tr(en = "List the worlds of %s", es = "Listar los mundos de %s")
    /**
     * The world name is quoted, and the place follows it, in both languages.
     */
    val readWorld = Tr(
        en = "Read world info of \"%2\$s\" in %1\$s",
        es = "Leer la información del mundo \"%2\$s\" en %1\$s",
    )
    /**
     * The query is quoted in both languages, but each language puts it at a different spot in the
     * sentence.
     */
    val search = Tr(en = "Search Modrinth for \"%s\"", es = "Buscar \"%s\" en Modrinth")
    val versions = Tr(en = "Look up versions of %s", es = "Consultar versiones de %s")
    /**
     * The update, disable, enable and delete templates that follow use this same argument order.
     */
    val install = Tr(en = "Install %2\$s into %1\$s", es = "Instalar %2\$s en %1\$s")
    val update = Tr(en = "Update %2\$s in %1\$s", es = "Actualizar %2\$s en %1\$s")
    val disable = Tr(en = "Disable %2\$s in %1\$s", es = "Desactivar %2\$s en %1\$s")
    val enable = Tr(en = "Enable %2\$s in %1\$s", es = "Activar %2\$s en %1\$s")
    /**
     * The wording says the item moves to the trash rather than being deleted.
     */
    val delete = Tr(
        en = "Move %2\$s from %1\$s to the launcher trash",
        es = "Mover %2\$s de %1\$s a la papelera del launcher",
    )

    /**
     * This is one of three headline variants for a test launch. Each takes only one argument.
     */
    val testLaunch = Tr(
        en = "Test-launch %s with your Microsoft account",
        es = "Iniciar una prueba de %s con tu cuenta de Microsoft",
    )
    val testLaunchClient = Tr(
        en = "Test-launch %s with the Allavel Client",
        es = "Iniciar una prueba de %s con Allavel Client",
    )
    val testLaunchNoClient = Tr(
        en = "Test-launch %s without the Allavel Client",
        es = "Iniciar una prueba de %s sin Allavel Client",
    )

    /** Extra bullet: which Microsoft account the test will sign in as. */
    val detailAccount = Tr(en = "Account: %s", es = "Cuenta: %s")

    /** The headline for instances that use the Minecraft Launcher to sign in. */
    val testLaunchViaLauncher = Tr(
        en = "Open %s in the Minecraft Launcher",
        es = "Abrir %s en el Minecraft Launcher",
    )

    /** The sub-line for Minecraft Launcher instances: Enzica can't see the game. */
    val detailViaLauncher = Tr(
        en = "Sign-in method is Minecraft Launcher: the profile is prepared and the Minecraft Launcher opens; Enzica cannot see the game",
        es = "El método de inicio de sesión es Minecraft Launcher: se prepara el perfil y se abre el Minecraft Launcher; Enzica no puede ver el juego",
    )

    /** Sub-line: when the test stops. */
    val detailTimeout = Tr(
        en = "Stops after the main menu, a crash, or %d s",
        es = "Se detiene al llegar al menú, al fallar o tras %d s",
    )

    /** Sub-line: which file is involved. */
    val detailFile = Tr(en = "File: %s", es = "Archivo: %s")
}
