/*
 * Holds the wording for copying an instance into a portable folder and installing it from such a
 * folder on another PC. Each value gives the English text first and its Spanish counterpart
 * second. The export texts cover the menu entry, the explanation, the options, the size estimate,
 * progress and the result. The import texts cover the entry, the folder choice, progress and two
 * refusal messages. Some texts quote other labels word for word, so renaming a label means
 * checking the rest.
 */
package com.allavel.launcher.features.portable

import com.allavel.launcher.i18n.Tr

object BundleStrings {
    val menuItem = Tr("Export LAN-party bundle…", "Exportar paquete para LAN party…")
    val title = Tr("LAN-party bundle of %s", "Paquete para LAN party de %s")
    /**
     * Names the path Library › Import bundle in both languages. It must match the label in import,
     * and readme repeats the same path.
     */
    val body = Tr(
        "Copies the instance with its game files, libraries, assets and Java into " +
            "one folder, for example on a USB stick. On another PC, Library › " +
            "Import bundle installs it without downloading. Playing there still " +
            "needs a Minecraft account (Offline play works with one that signed " +
            "in on that PC before).",
        "Copia la instancia con sus archivos del juego, bibliotecas, recursos y Java " +
            "en una carpeta, por ejemplo en un USB. En otro PC, Biblioteca › Importar " +
            "paquete la instala sin descargar nada. Para jugar allí sigue haciendo " +
            "falta una cuenta de Minecraft (Jugar sin conexión funciona con una que " +
            "ya inició sesión en ese PC).",
    )
    val loaderNote = Tr(
        "A mod loader the other PC does not have yet is downloaded at the first " +
            "launch there; launch commands and custom Java settings are not carried over.",
        "Un loader de mods que el otro PC aún no tenga se descarga al iniciar allí " +
            "por primera vez; los comandos de inicio y los ajustes de Java propios " +
            "no se copian.",
    )
    val withWorlds = Tr("Include worlds", "Incluir mundos")
    val withJava = Tr("Include Java", "Incluir Java")
    val measuring = Tr("Measuring…", "Midiendo…")
    /**
     * Both languages keep the placeholders %s, %d and %s in the same order, so one argument list
     * fits either text. The middle placeholder is %d, an integer count, not a string.
     */
    val size = Tr(
        "About %s (%d files; Java %s)",
        "Unos %s (%d archivos; Java %s)",
    )
    val playOnceFirst = Tr(
        "Play this instance once first, so all its game files are on this PC.",
        "Juega antes una vez con esta instancia para que todos sus archivos del " +
            "juego estén en este PC.",
    )
    val chooseFolder = Tr(
        "Choose where to put the bundle",
        "Elige dónde guardar el paquete",
    )
    val export = Tr("Choose folder and export", "Elegir carpeta y exportar")
    val exporting = Tr("Exporting a bundle of %s", "Exportando un paquete de %s")
    /**
     * Both languages have two %s placeholders in the same order. The Spanish sentence is built
     * around them, so the arguments can be passed in the same order for either language.
     */
    val exported = Tr("Exported %s to %s.", "%s se exportó a %s.")

    /**
     * Body and readme both quote this label as the step to take on the other PC. If it changes,
     * those two texts name a label that no longer exists.
     */
    val import = Tr("Import bundle", "Importar paquete")
    val importHint = Tr(
        "Install an instance from a LAN-party bundle folder",
        "Instala una instancia desde la carpeta de un paquete para LAN party",
    )
    /**
     * The file name allavel-bundle.json also appears in notABundle. If it changes, both texts need
     * the same edit in both languages.
     */
    val chooseBundle = Tr(
        "Choose the bundle folder (it has allavel-bundle.json)",
        "Elige la carpeta del paquete (tiene allavel-bundle.json)",
    )
    val importing = Tr("Importing a LAN-party bundle", "Importando un paquete para LAN party")
    val imported = Tr("Imported %s.", "Se importó %s.")
    val open = Tr("Open", "Abrir")
    val copyingGame = Tr("Copying game files", "Copiando archivos del juego")
    val copyingInstance = Tr("Copying the instance", "Copiando la instancia")
    val notABundle = Tr(
        "That folder is not an Allavel LAN-party bundle (allavel-bundle.json is missing or damaged).",
        "Esa carpeta no es un paquete para LAN party de Allavel (falta allavel-bundle.json o está dañado).",
    )
    /**
     * Together with notABundle, this is one of the two refusal texts for an import. This one
     * blames the launcher version, not a missing or damaged folder.
     */
    val newerFormat = Tr(
        "This bundle was made by a newer Allavel Launcher. Update the launcher to import it.",
        "Este paquete se creó con un Allavel Launcher más nuevo. Actualiza el launcher para importarlo.",
    )

    /**
     * Uses \n to split the text into three sentences, and has two %s placeholders in the same
     * order in both languages. Like body, it names Library and Import bundle literally.
     */
    val readme = Tr(
        "Allavel Launcher LAN-party bundle of %s.\n" +
            "To install it: open the Allavel Launcher (%s), go to Library, choose " +
            "Import bundle and pick this folder.\n" +
            "Nothing is downloaded: the game files, libraries and Java are in this folder.",
        "Paquete para LAN party de Allavel Launcher de %s.\n" +
            "Para instalarlo: abre Allavel Launcher (%s), ve a Biblioteca, elige " +
            "Importar paquete y selecciona esta carpeta.\n" +
            "No se descarga nada: los archivos del juego, las bibliotecas y Java " +
            "están en esta carpeta.",
    )
}
