/*
 * Holds the UI strings shared across screens as one object whose properties are each a Tr pair of
 * English and Spanish text. The object is initialized on first access, and that is when every Tr
 * here runs its init and registers with TrRegistry. Other languages are found in catalogs by a key
 * hashed from the English text.
 */
package com.allavel.launcher.i18n

// Buttons and labels shared across screens, defined once.
object CommonStrings {
    val cancel = Tr("Cancel", "Cancelar")
    val save = Tr("Save", "Guardar")
    val delete = Tr("Delete", "Eliminar")
    val rename = Tr("Rename", "Renombrar")
    val create = Tr("Create", "Crear")
    val close = Tr("Close", "Cerrar")
    val retry = Tr("Retry", "Reintentar")
    val confirm = Tr("Confirm", "Confirmar")
    /**
     * The trailing underscore is needed because continue is a Kotlin keyword.
     */
    val continue_ = Tr("Continue", "Continuar")
    val preview = Tr("Preview", "Vista previa")
    val download = Tr("Download", "Descargar")
    val installing = Tr("Installing…", "Instalando…")
    val copy = Tr("Copy", "Copiar")
    val copied = Tr("Copied to clipboard", "Copiado al portapapeles")
    val shareLinkCopied = Tr("Share link copied to the clipboard. Send it to whoever should get it.", "Enlace copiado al portapapeles. Envíaselo a quien quieras que lo reciba.")
    val code = Tr("Code", "Código")
    val link = Tr("Link", "Enlace")
    val copyCode = Tr("Copy code", "Copiar código")
    val copyLink = Tr("Copy link", "Copiar enlace")
    /**
     * The %s is filled only when resolve gets arguments; with none, the pattern comes back
     * unformatted, with %s still in it.
     */
    val secretsLeftOut = Tr("Left out because their names look like passwords, tokens or account data: %s", "Excluidos porque sus nombres parecen contraseñas, tokens o datos de cuenta: %s")

    val back = Tr("Back", "Atrás")
    val more = Tr("More", "Más")
    val search = Tr("Search", "Buscar")
    val play = Tr("Play", "Jugar")
    val stop = Tr("Stop", "Detener")
    val edit = Tr("Edit", "Editar")
    val duplicate = Tr("Duplicate", "Duplicar")
    val openFolder = Tr("Open folder", "Abrir carpeta")
    val none = Tr("None", "Ninguna")
    val reset = Tr("Reset", "Restablecer")
    val browse = Tr("Browse…", "Examinar…")
    val name = Tr("Name", "Nombre")
    val signIn = Tr("Sign in", "Iniciar sesión")
    val signOut = Tr("Sign out", "Cerrar sesión")
    val add = Tr("Add", "Añadir")
    val remove = Tr("Remove", "Quitar")
    val default = Tr("Default", "Predeterminado")
    val copySuffix = Tr("(copy)", "(copia)")
    val loading = Tr("Loading…", "Cargando…")
    val openInBrowser = Tr("Open in browser", "Abrir en el navegador")
    val launching = Tr("Launching %s…", "Iniciando %s…")
    val justNow = Tr("just now", "justo ahora")
    /**
     * Each %d needs an integer argument, and each language's pattern decides where the number
     * goes; for example, resolve(ES, 5) yields hace 5 min.
     */
    val minutesAgo = Tr("%d min ago", "hace %d min")
    val hoursAgo = Tr("%d h ago", "hace %d h")
    val daysAgo = Tr("%d d ago", "hace %d d")
    val never = Tr("Never", "Nunca")
    /**
     * Both languages take hours first, then minutes, so the arguments (2, 15) give 2 h 15 min.
     */
    val hoursMinutes = Tr("%d h %d min", "%d h %d min")
    val minutes = Tr("%d min", "%d min")
    val unsupportedLink = Tr("This link is not supported by this version of the launcher: %s", "Esta versión del launcher no admite este enlace: %s")
}
