/*
 * User-facing messages of the content module, each given as an English text followed by a Spanish
 * one with the same positional placeholders in the same order, so one argument list fills either
 * language.
 */
package com.allavel.launcher.content

import com.allavel.launcher.i18n.Tr

/** Textos del módulo de contenido. */
object ContentStrings {
    val installingInto =
        Tr("Installing %s into %s", "Instalando %s en %s")

    val installed =
        Tr("Installed %s into %s", "%s instalado en %s")

    val installedWithDeps =
        Tr("Installed %s into %s with %d dependencies",
            "%s instalado en %s con %d dependencias")

    /**
     * Takes four arguments: the item, the target, the dependency count for the %d placeholder, and
     * the name of the dependency that was updated.
     */
    val installedUpdatedDeps =
        Tr("Installed %s into %s with %d dependencies and updated %s, which was too old",
            "%s instalado en %s con %d dependencias; se actualizó %s porque era demasiado antiguo")

    /**
     * Six %s placeholders: the item, the target, the project that needs a newer version, what it
     * needs, the required version and the installed version; both texts keep this order.
     */
    val installedTooOld =
        Tr("Installed %s into %s, but %s needs a newer %s (%s, installed: %s) and no newer compatible version was found.",
            "%s instalado en %s, pero %s necesita un %s más reciente (%s, instalado: %s) y no se encontró una versión compatible más nueva.")

    val alreadyInstalled =
        Tr("%s is already installed in %s; nothing was downloaded.",
            "%s ya está instalado en %s; no se descargó nada.")

    val updatingContent =
        Tr("Updating content of %s", "Actualizando el contenido de %s")

    val updatesApplied =
        Tr("Updated %d files in %s", "Se actualizaron %d archivos en %s")

    /**
     * Arguments are the dependency, the Minecraft version and then the remaining component, the
     * same order as in noCompatibleVersion.
     */
    val dependencyMissing =
        Tr("The required dependency %s has no version for Minecraft %s with %s.",
            "La dependencia obligatoria %s no tiene versión para Minecraft %s con %s.")

    /**
     * The first argument is the rejected project, the second the installed or required one that
     * conflicts with it.
     */
    val incompatibleWith =
        Tr("%s is incompatible with %s, which is installed or required.",
            "%s es incompatible con %s, que está instalado o es necesario.")

    val noCompatibleVersion =
        Tr("%s has no version for Minecraft %s with %s.",
            "%s no tiene versión para Minecraft %s con %s.")

    val projectNotFound =
        Tr("The project \"%s\" does not exist.",
            "El proyecto \"%s\" no existe.")

    val versionNotFound =
        Tr("The version \"%s\" does not exist.",
            "La versión \"%s\" no existe.")

    val wrongProject =
        Tr("The version \"%s\" belongs to a different project.",
            "La versión \"%s\" pertenece a otro proyecto.")

    val badFileName =
        Tr("Refusing to write a file with an unsafe name: %s",
            "Se rechazó escribir un archivo con un nombre inseguro: %s")

    val fileExists =
        Tr("A file named %s already exists.",
            "Ya existe un archivo llamado %s.")

    val missingHash =
        Tr("%s has no published hash, so it can't be verified.",
            "%s no tiene un hash publicado, así que no se puede verificar.")

    /**
     * The first argument is the item being installed; the second lists the files that must be
     * fetched from the CurseForge website instead.
     */
    val blockedInstall =
        Tr("%s needs files whose authors only allow downloads from the CurseForge website: %s",
            "%s necesita archivos cuyos autores solo permiten descargas desde la web de CurseForge: %s")
}
