/*
 * Holds the texts for duplicating instances, the per-instance launch account, notes, templates and
 * content-list export, each as a Tr pair with English as the first argument and Spanish as the
 * second. Every pair carries the same %s and %d placeholders in the same order in both languages,
 * so one argument list fits either text. Changing a placeholder in one language without the other
 * breaks that match.
 */
package com.allavel.launcher.features.instancetools

import com.allavel.launcher.i18n.Tr

/** Bilingual strings for duplicating, templates, account override and export. */
internal object InstanceToolsStrings {
    /**
     * One %s slot in both languages, wrapped in literal quotes that are escaped inside the Kotlin
     * string.
     */
    val duplicateTitle = Tr("Duplicate \"%s\"", "Duplicar \"%s\"")
    val duplicateBody = Tr(
        "Creates a copy with the same version, loader, mods, configs and settings.",
        "Crea una copia con la misma versión, loader, mods, configuraciones y ajustes.",
    )
    val includeWorlds = Tr("Include worlds", "Incluir mundos")
    val includeScreenshotsLogs = Tr("Include screenshots and logs", "Incluir capturas y registros")
    val duplicating = Tr("Duplicating %s", "Duplicando %s")
    val copyingFiles = Tr("Copying files", "Copiando archivos")
    val duplicateAction = Tr("Duplicate", "Duplicar")
    val duplicated = Tr("Created \"%s\"", "Se creó \"%s\"")
    val openInstance = Tr("Open", "Abrir")

    val runInBackground = Tr("Hide", "Ocultar")

    val launchAccount = Tr("Launch with account", "Iniciar con la cuenta")
    val selectedAccount = Tr("Selected account (%s)", "Cuenta seleccionada (%s)")
    /**
     * Same label as selectedAccount but without its %s slot, so it takes no argument.
     */
    val selectedAccountNone = Tr("Selected account", "Cuenta seleccionada")
    val launchAccountHint = Tr(
        "Which signed-in Microsoft account plays this instance.",
        "Qué cuenta de Microsoft iniciada juega esta instancia.",
    )
    val accountMissing = Tr(
        "The chosen account is no longer signed in, so the selected account is used.",
        "La cuenta elegida ya no tiene la sesión iniciada, así que se usa la cuenta seleccionada.",
    )
    val removedAccount = Tr("Removed account", "Cuenta eliminada")

    val notes = Tr("Notes", "Notas")
    val notesHint = Tr("Anything you want to remember about this instance.", "Lo que quieras recordar sobre esta instancia.")
    /**
     * Identical in both languages: two %d slots filled in order, so arguments 12 and 500 give "12
     * / 500".
     */
    val notesCount = Tr("%d / %d", "%d / %d")

    val saveAsTemplate = Tr("Save as template", "Guardar como plantilla")
    val templateName = Tr("Template name", "Nombre de la plantilla")
    val savingTemplate = Tr("Saving template %s", "Guardando la plantilla %s")
    /**
     * Takes %s then %d; arguments "Pack" and 10 give "Saved template "Pack" (10 items)".
     */
    val templateSaved = Tr("Saved template \"%s\" (%d items)", "Plantilla \"%s\" guardada (%d elementos)")
    /**
     * Adds a third %d after the item count for the left-out files, so "Pack", 10, 2 gives "...(10
     * items; 2 files from unknown sources were left out)".
     */
    val templateSavedSkipped = Tr(
        "Saved template \"%s\" (%d items; %d files from unknown sources were left out)",
        "Plantilla \"%s\" guardada (%d elementos; se omitieron %d archivos de origen desconocido)",
    )
    /**
     * The limit fills a %s, not a %d, so it must be passed already formatted as text.
     */
    val configTooLarge = Tr(
        "The config folder is larger than %s, so it can't be saved in a template.",
        "La carpeta de configuración ocupa más de %s, así que no se puede guardar en una plantilla.",
    )
    val fromTemplate = Tr("Template", "Plantilla")
    val noTemplate = Tr("No template", "Sin plantilla")
    val manageTemplates = Tr("Manage templates", "Gestionar plantillas")
    val noTemplates = Tr(
        "No templates yet. Use \"Save as template\" on an instance.",
        "Aún no hay plantillas. Usa \"Guardar como plantilla\" en una instancia.",
    )
    /**
     * A name (%s) and an item count (%d), joined by a middle dot.
     */
    val templateSummary = Tr("%s · %d items", "%s · %d elementos")
    val renameTemplate = Tr("Rename template", "Cambiar el nombre de la plantilla")
    val deleteTemplate = Tr("Delete template", "Eliminar plantilla")
    val deleteTemplateBody = Tr(
        "\"%s\" will be moved to the launcher trash.",
        "\"%s\" se moverá a la papelera del launcher.",
    )
    val templateDeleted = Tr("Moved template \"%s\" to the trash", "Plantilla \"%s\" movida a la papelera")
    val templateMissing = Tr("That template no longer exists.", "Esa plantilla ya no existe.")

    val creatingFromTemplate = Tr("Creating %s from a template", "Creando %s a partir de una plantilla")
    val restoringConfigs = Tr("Restoring configs", "Restaurando configuraciones")
    /**
     * Two %d slots for a running counter, so 3 and 8 give "Finding compatible versions 3/8".
     */
    val resolvingContent = Tr("Finding compatible versions %d/%d", "Buscando versiones compatibles %d/%d")
    val downloadingContent = Tr("Downloading content", "Descargando contenido")
    val createdFromTemplate = Tr("Created \"%s\" from a template", "Se creó \"%s\" a partir de una plantilla")
    /**
     * Slot order is name (%s), skipped count (%d), then the skipped items as one text (%s).
     */
    val createdFromTemplateSkipped = Tr(
        "Created \"%s\"; %d items were skipped: %s",
        "Se creó \"%s\"; se omitieron %d elementos: %s",
    )
    val templateBadConfig = Tr(
        "The template's config archive is damaged or unsafe.",
        "El archivo de configuración de la plantilla está dañado o no es seguro.",
    )

    val exportList = Tr("Export list", "Exportar lista")
    val exportTitle = Tr("Export the content list", "Exportar la lista de contenido")
    val format = Tr("Format", "Formato")
    val formatText = Tr("Plain text", "Texto")
    /**
     * The format names here and on the next line are the same in both languages.
     */
    val formatMarkdown = Tr("Markdown", "Markdown")
    val formatHtml = Tr("HTML", "HTML")
    val includeMods = Tr("Mods", "Mods")
    val includeResourcePacks = Tr("Resource packs", "Paquetes de recursos")
    val includeShaders = Tr("Shaders", "Shaders")
    val copy = Tr("Copy", "Copiar")
    val saveFile = Tr("Save…", "Guardar…")
    /**
     * A single %d count of the exported items.
     */
    val copied = Tr("Copied the list of %d items", "Se copió la lista de %d elementos")
    val savedTo = Tr("Saved the list to %s", "Lista guardada en %s")
    val exportItems = Tr("%d items", "%d elementos")
    val colName = Tr("Name", "Nombre")
    val colVersion = Tr("Version", "Versión")
    val colSource = Tr("Source", "Origen")
    /**
     * Column header; the yes, no and disabled texts below are lowercase words for table cells.
     */
    val colEnabled = Tr("Enabled", "Activado")
    val yes = Tr("yes", "sí")
    val no = Tr("no", "no")
    val disabled = Tr("disabled", "desactivado")
    /**
     * A name (%s) followed by a fixed suffix, in both languages.
     */
    val listTitle = Tr("%s: content", "%s: contenido")
}
