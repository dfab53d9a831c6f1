/*
 * Holds every user-facing text of the Modrinth discover, project detail, install and
 * instance-content screens, each built from an English and a Spanish string. Most entries are
 * fixed values grouped by screen area. Five small functions map a project type, content kind,
 * environment, sort order or version-type string to one of those values, so screens can pick a
 * label from data without their own when blocks. Texts with %s or %d carry slots that callers must
 * supply values for, and each Spanish string keeps the same slots as its English one.
 */
package com.allavel.launcher.features.discover

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.features.discover.modrinth.Environment
import com.allavel.launcher.features.discover.modrinth.SortIndex
import com.allavel.launcher.i18n.Tr

object DiscoverStrings {
    val title = Tr("Discover", "Descubrir")
    val subtitle = Tr(
        "Mods, modpacks, resource packs, shaders and data packs from Modrinth",
        "Mods, modpacks, paquetes de recursos, shaders y paquetes de datos de Modrinth",
    )
    val searchHint = Tr("Search Modrinth…", "Buscar en Modrinth…")
    /**
     * Unlike searchHint, this text has one %s slot, so it cannot be shown as is and the caller
     * must pass a value for it.
     */
    val searchTypeHint = Tr("Search %s…", "Buscar %s…")

    // Content types
    val mods = Tr("Mods", "Mods")
    val modpacks = Tr("Modpacks", "Modpacks")
    val resourcePacks = Tr("Resource packs", "Paquetes de recursos")
    val shaders = Tr("Shaders", "Shaders")
    val dataPacks = Tr("Data packs", "Paquetes de datos")

    /**
     * Because this when is an expression with no else branch, it compiles only while these five
     * branches cover every ProjectType value, so adding a value to ProjectType means adding its
     * title here.
     */
    fun typeTitle(type: ProjectType) = when (type) {
        ProjectType.MOD -> mods
        ProjectType.MODPACK -> modpacks
        ProjectType.RESOURCE_PACK -> resourcePacks
        ProjectType.SHADER -> shaders
        ProjectType.DATA_PACK -> dataPacks
    }

    /**
     * The kind is resolved only through its type field, so two kinds that share a ProjectType also
     * share a title; for example, any kind whose type is SHADER gets the shaders label.
     */
    fun kindTitle(kind: ContentKind) = typeTitle(kind.type)

    // Filters
    val filters = Tr("Filters", "Filtros")
    val gameVersion = Tr("Game version", "Versión del juego")
    val anyVersion = Tr("Any version", "Cualquier versión")
    val showSnapshots = Tr("Show snapshots", "Mostrar snapshots")
    val loader = Tr("Loader", "Cargador")
    val categories = Tr("Categories", "Categorías")
    val environment = Tr("Environment", "Entorno")
    val client = Tr("Client", "Cliente")
    val server = Tr("Server", "Servidor")
    /**
     * Like typeTitle, this has no else branch, so each Environment value must have a label here or
     * the code will not compile.
     */
    fun environmentTitle(env: Environment) = when (env) {
        Environment.CLIENT -> client
        Environment.SERVER -> server
    }
    val sort = Tr("Sort by", "Ordenar por")
    val sortRelevance = Tr("Relevance", "Relevancia")
    val sortDownloads = Tr("Downloads", "Descargas")
    val sortFollows = Tr("Follows", "Seguidores")
    val sortNewest = Tr("Newest", "Más recientes")
    val sortUpdated = Tr("Recently updated", "Actualizados recientemente")

    /**
     * Each SortIndex value maps to exactly one label, and the when must stay exhaustive. A caller
     * holding SortIndex.NEWEST gets sortNewest.
     */
    fun sortTitle(sort: SortIndex) = when (sort) {
        SortIndex.RELEVANCE -> sortRelevance
        SortIndex.DOWNLOADS -> sortDownloads
        SortIndex.FOLLOWS -> sortFollows
        SortIndex.NEWEST -> sortNewest
        SortIndex.UPDATED -> sortUpdated
    }
    val clearFilters = Tr("Clear filters", "Quitar filtros")
    /**
     * The %d slot takes an integer count, so passing 3 would read "3 active" or "3 activos".
     */
    val activeFilters = Tr("%d active", "%d activos")

    // Instance binding
    val forInstance = Tr("For instance", "Para la instancia")
    val anyInstance = Tr("No instance selected", "Ninguna instancia seleccionada")
    val forInstanceHint = Tr(
        "Filters results and shows what is installed",
        "Filtra los resultados y muestra lo instalado",
    )
    val noInstanceOption = Tr("None (browse everything)", "Ninguna (ver todo)")

    // Results
    val results = Tr("%s results", "%s resultados")
    val noResultsTitle = Tr("Nothing found", "No se encontró nada")
    val noResultsBody = Tr(
        "Try other words or remove some filters.",
        "Prueba otras palabras o quita algunos filtros.",
    )
    val by = Tr("by %s", "por %s")
    /**
     * Downloads and followers also take %s, so the number can be shortened or grouped before it is
     * inserted.
     */
    val downloads = Tr("%s downloads", "%s descargas")
    val followers = Tr("%s followers", "%s seguidores")
    val updatedAgo = Tr("Updated %s", "Actualizado %s")
    val installedBadge = Tr("Installed", "Instalado")
    val install = Tr("Install", "Instalar")
    val installing = Tr("Installing…", "Instalando…")
    val endOfResults = Tr("End of results", "Fin de los resultados")

    // Detail
    val description = Tr("Description", "Descripción")
    val gallery = Tr("Gallery", "Galería")
    val versions = Tr("Versions", "Versiones")
    val openOnModrinth = Tr("Open on Modrinth", "Abrir en Modrinth")
    val source = Tr("Source code", "Código fuente")
    val issues = Tr("Issues", "Incidencias")
    val wiki = Tr("Wiki", "Wiki")
    val discord = Tr("Discord", "Discord")
    val donate = Tr("Donate", "Donar")
    val license = Tr("License", "Licencia")
    val published = Tr("Published", "Publicado")
    val updated = Tr("Updated", "Actualizado")
    val loaders = Tr("Loaders", "Cargadores")
    val gameVersions = Tr("Game versions", "Versiones del juego")
    val clientSide = Tr("Client side", "Lado del cliente")
    val serverSide = Tr("Server side", "Lado del servidor")
    /**
     * Four side-support labels are defined, but no mapping function for them exists in this
     * object, so whoever shows a side status must choose among them.
     */
    val sideRequired = Tr("Required", "Obligatorio")
    val sideOptional = Tr("Optional", "Opcional")
    val sideUnsupported = Tr("Unsupported", "No compatible")
    val sideUnknown = Tr("Unknown", "Desconocido")
    val team = Tr("Team", "Equipo")
    val noGallery = Tr("This project has no gallery images.", "Este proyecto no tiene imágenes en la galería.")
    val noDescription = Tr("This project has no description.", "Este proyecto no tiene descripción.")

    // Versions
    val compatibleOnly = Tr("Compatible with %s", "Compatible con %s")
    val allVersions = Tr("All versions", "Todas las versiones")
    val release = Tr("Release", "Estable")
    val beta = Tr("Beta", "Beta")
    val alpha = Tr("Alpha", "Alfa")
    /**
     * Only the exact strings "beta" and "alpha" get their own labels. Every other string falls
     * through to release, so "release", a differently cased "Beta" or an unexpected value such as
     * "rc" all display as Release.
     */
    fun versionTypeTitle(type: String) = when (type) {
        "beta" -> beta
        "alpha" -> alpha
        else -> release
    }
    val changelog = Tr("Changelog", "Cambios")
    val noChangelog = Tr("No changelog provided.", "No se proporcionaron cambios.")
    val noVersions = Tr("No versions match these filters.", "Ninguna versión coincide con estos filtros.")
    val dependencies = Tr("Dependencies", "Dependencias")
    /**
     * The %d slot here expects the number of required dependencies, for example 2 gives "2
     * required".
     */
    val requiredDeps = Tr("%d required", "%d obligatorias")

    // Gallery viewer
    val previous = Tr("Previous image", "Imagen anterior")
    val next = Tr("Next image", "Imagen siguiente")

    // Install dialog
    val installTitle = Tr("Install %s", "Instalar %s")
    val chooseInstance = Tr("Choose an instance", "Elige una instancia")
    val version = Tr("Version", "Versión")
    val world = Tr("World", "Mundo")
    val noWorlds = Tr(
        "This instance has no worlds yet. Play once and create a world, then install the data pack into it.",
        "Esta instancia aún no tiene mundos. Juega una vez y crea un mundo; después instala el paquete de datos en él.",
    )
    val noCompatibleInstances = Tr(
        "None of your instances can run %s.",
        "Ninguna de tus instancias puede ejecutar %s.",
    )
    /**
     * The Spanish text moves the count after "Otras", but both versions still have a single %d, so
     * the same integer argument works for either language.
     */
    val incompatibleCount = Tr(
        "%d other instances are not compatible.",
        "Otras %d instancias no son compatibles.",
    )
    /**
     * The %s slot takes the name of whatever the new instance should be set up with, and it
     * appears mid-sentence in both languages.
     */
    val createCompatible = Tr("Create a %s instance", "Crear una instancia de %s")
    val creatingInstance = Tr("Creating the instance…", "Creando la instancia…")
    val alreadyInstalled = Tr("Already installed", "Ya instalado")
    val reinstall = Tr("Reinstall", "Reinstalar")
    val loadingVersions = Tr("Checking compatible versions…", "Comprobando versiones compatibles…")

    // Instance content
    val installsInto = Tr("Installs into %s", "Se instala en %s")
    val content = Tr("Content", "Contenido")
    val contentOf = Tr("Content · %s", "Contenido · %s")
    val addContent = Tr("Add content", "Añadir contenido")
    val checkUpdates = Tr("Check for updates", "Buscar actualizaciones")
    val checkingUpdates = Tr("Checking for updates…", "Buscando actualizaciones…")
    /**
     * The count sits inside parentheses, so 4 pending updates would read "Update all (4)".
     */
    val updateAll = Tr("Update all (%d)", "Actualizar todo (%d)")
    val upToDate = Tr("Everything is up to date", "Todo está actualizado")
    val updateTo = Tr("Update to %s", "Actualizar a %s")
    val update = Tr("Update", "Actualizar")
    val enabled = Tr("Enabled", "Activado")
    val disabled = Tr("Disabled", "Desactivado")
    val filterContent = Tr("Filter…", "Filtrar…")
    val showInFolder = Tr("Show in folder", "Mostrar en la carpeta")
    val deleteFile = Tr("Delete file", "Eliminar archivo")
    val deleteFileTitle = Tr("Delete %s?", "¿Eliminar %s?")
    val deleteFileBody = Tr(
        "The file is moved to the launcher trash folder, so you can still recover it from your file manager.",
        "El archivo se mueve a la papelera del launcher, así que aún podrás recuperarlo desde tu explorador de archivos.",
    )
    val emptyKindTitle = Tr("No %s yet", "Aún no hay %s")
    val emptyKindBody = Tr(
        "Browse Modrinth to add some, or drop files into the folder.",
        "Explora Modrinth para añadir algunos, o suelta archivos en la carpeta.",
    )
    val notIdentified = Tr("Not on Modrinth", "No está en Modrinth")
    val folderPack = Tr("Folder", "Carpeta")
    val scanning = Tr("Reading files…", "Leyendo archivos…")
    val countFiles = Tr("%d files", "%d archivos")

    // Errors
    val modsNeedLoader = Tr(
        "Vanilla instances cannot load mods. Change the version to a mod loader (Fabric, Quilt, NeoForge or Forge).",
        "Las instancias Vanilla no pueden cargar mods. Cambia la versión a un cargador de mods (Fabric, Quilt, NeoForge o Forge).",
    )
    val changeVersion = Tr("Change version", "Cambiar versión")
    /**
     * The Spanish text is "Actualizar lista" rather than plain "Actualizar", which keeps it from
     * matching the update label when both appear on screen.
     */
    val refresh = Tr("Refresh", "Actualizar lista")
    val viewProject = Tr("View project", "Ver proyecto")
}
