/*
 * Holds every fixed text of the Java manager page, each given as an English version followed by a
 * Spanish one. Texts with %s placeholders have the same number of them in both languages, so a
 * caller passes one set of arguments that fits either language, in the order the placeholders
 * appear.
 */
package com.allavel.launcher.features.java

import com.allavel.launcher.i18n.Tr

/** Display strings for the Java manager page. */
internal object JavaStrings {
    val title = Tr("Java", "Java")
    val subtitle = Tr(
        "Launcher runtimes, Java on this computer and your own Javas",
        "Entornos del launcher, Java en este equipo y tus propios Java",
    )
    val open = Tr("Manage Java", "Gestionar Java")
    val openHint = Tr(
        "Repair or delete runtimes, find Java on this computer, add your own",
        "Repara o elimina entornos, encuentra Java en este equipo, añade el tuyo",
    )
    val betaOff = Tr(
        "The Java manager is a beta feature; turn it on in Settings › Beta features.",
        "El gestor de Java es una función beta; actívalo en Ajustes › Funciones beta.",
    )

    val scanning = Tr("Looking for Java installations", "Buscando instalaciones de Java")

    /**
     * Section headings and hints follow the three groups of JavaListing (managed, system and
     * custom) in that order.
     */
    val managed = Tr("Launcher runtimes", "Entornos del launcher")
    val managedHint = Tr(
        "Downloaded by the launcher for the Minecraft versions you play.",
        "Descargados por el launcher para las versiones de Minecraft que juegas.",
    )
    val system = Tr("Java on this computer", "Java en este equipo")
    /**
     * The hint calls these Javas read only, which matches JavaDialog offering repair and delete
     * only for an InstalledRuntime.
     */
    val systemHint = Tr(
        "Found in JAVA_HOME, PATH and the usual install folders. Read only: the launcher never changes them.",
        "Encontrados en JAVA_HOME, PATH y las carpetas habituales. Solo lectura: el launcher nunca los cambia.",
    )
    val custom = Tr("Your Javas", "Tus Java")
    val customHint = Tr(
        "Offered in an instance's Java settings (Custom executable).",
        "Se ofrecen en los ajustes de Java de una instancia (Ejecutable propio).",
    )
    /**
     * One shared empty-section text, with no placeholder, for any of the three sections.
     */
    val none = Tr("None found.", "No se encontró ninguno.")

    val repair = Tr("Repair", "Reparar")
    val repairConfirm = Tr(
        "Download %s again from scratch? The current copy is replaced once the new one is complete.",
        "¿Descargar %s de nuevo desde cero? La copia actual se reemplaza cuando la nueva esté completa.",
    )
    /**
     * Takes two placeholders, filled in the order they appear, which is the same order in both
     * languages.
     */
    val deleteConfirm = Tr(
        "Delete %s (%s)? It is downloaded again when a Minecraft version needs it.",
        "¿Eliminar %s (%s)? Se descarga de nuevo cuando una versión de Minecraft lo necesite.",
    )
    /**
     * These four progress and result texts, like repairConfirm, each take one placeholder.
     */
    val repairing = Tr("Repairing %s", "Reparando %s")
    val repaired = Tr("%s was downloaded again", "%s se descargó de nuevo")
    val deleting = Tr("Deleting %s", "Eliminando %s")
    val deleted = Tr("%s was deleted", "%s se eliminó")

    /** Why a row cannot be deleted right now: a running game or server uses it. */
    val inUse = Tr(
        "A running game or server uses this runtime. Close it first.",
        "Un juego o servidor en marcha usa este entorno. Ciérralo primero.",
    )
    /**
     * The short form has no placeholder, unlike referencedShort, which takes one just as
     * referenced does.
     */
    val inUseShort = Tr("In use", "En uso")

    /** Why a row cannot be deleted right now: an instance's Java settings point at it. */
    val referenced = Tr(
        "Used by the Java settings of: %s. Change them first.",
        "Lo usan los ajustes de Java de: %s. Cámbialos primero.",
    )
    val referencedShort = Tr("Used by %s", "Lo usa %s")

    /** The offer on a runtime to become one of your Javas. */
    val remember = Tr("Use for instances", "Usar en instancias")
    val remembered = Tr("Added to your Javas", "Añadido a tus Java")

    val add = Tr("Add Java", "Añadir Java")
    val addLabel = Tr("Path to java executable", "Ruta al ejecutable de java")

    /** Shown when the given path is not a working Java. */
    val notJava = Tr("This file did not answer as Java: %s", "Este archivo no respondió como Java: %s")
    /**
     * Both missing and notJava take one placeholder; unknownVersion takes none.
     */
    val missing = Tr("Missing: %s", "No existe: %s")
    val unknownVersion = Tr("Version unknown", "Versión desconocida")

    val pickRemembered = Tr("Your Javas:", "Tus Java:")

    /**
     * The “Look again” label quoted by JavaManager.scanAfterRefresh, which runs a fresh scan.
     */
    val rescan = Tr("Look again", "Buscar de nuevo")
}
