package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.core.curseforge.CfMod

/**
 * Consultas de búsqueda pensadas para mods de SERVIDOR en un servidor modded.
 *
 * Los mods que funcionan en servidor se piden a Modrinth/CurseForge teniendo en cuenta
 * su lado (server side), no solo por categoría.
 */
object ServerModSearch {

    // ── Modrinth ───────────────────────────────────────────────────────────────

    /**
     * Facetas de Modrinth para el instalador de mods en servidor.
     *
     * Cada lista interna es una faceta; se piden solo mods, de los loaders compatibles,
     * para la versión de Minecraft del servidor y con server_side required u optional.
     */
    fun modrinthFacets(target: ModServerTarget): List<List<String>> = listOf(
        // Solo mods: sin esto entran también otros tipos de proyecto.
        listOf("project_type:mod"),
        target.loader.compatibleIds.map { "categories:$it" },
        listOf("versions:${target.server.minecraftVersion}"),
        listOf("server_side:required", "server_side:optional"),
    )

    /**
     * Lado real de un hit de Modrinth, o `null` si el proyecto se declara "unsupported"
     * en servidor. Sin clasificación (o con un valor desconocido) sale
     * [ServerSideHint.UNKNOWN].
     */
    fun modrinthSide(serverSide: String?): ServerSideHint? = when (serverSide) {
        "required" -> ServerSideHint.REQUIRED
        "optional" -> ServerSideHint.OPTIONAL
        // No funciona en servidor: se descarta.
        "unsupported" -> null
        // Sin veredicto: no se descarta.
        else -> ServerSideHint.UNKNOWN
    }

    // ── CurseForge ─────────────────────────────────────────────────────────────

    /**
     * Lado que dicen las versiones de juego de un archivo de CurseForge.
     *
     * Devuelve `null` si el archivo declara "Client" sin "Server", porque ese proyecto no
     * funciona en servidor.
     */
    fun curseForgeSide(gameVersions: List<String>): ServerSideHint? {
        // Entries must equal the tag as a whole, ignoring case, so version strings never count as
        // side tags.
        val markedClient = gameVersions.any { it.equals("Client", ignoreCase = true) }
        val markedServer = gameVersions.any { it.equals("Server", ignoreCase = true) }
        return when {
            // Si aparece "Server", vale aunque también diga "Client".
            markedServer -> ServerSideHint.OPTIONAL
            // A null here drops the project, the same as Modrinth "unsupported".
            markedClient -> null
            // Sin ninguna etiqueta de lado no hay forma de saberlo.
            else -> ServerSideHint.UNKNOWN
        }
    }

    /**
     * Lado que declara [mod] para [minecraftVersion], mirando el archivo más reciente
     * entre sus últimos archivos para esa versión.
     *
     * Si no hay ningún archivo para esa versión se devuelve [ServerSideHint.UNKNOWN].
     */
    fun curseForgeSide(mod: CfMod, minecraftVersion: String): ServerSideHint? {
        // Only files whose gameVersions list contains exactly this version count, so "1.20" does
        // not match "1.20.1".
        val archivos = mod.latestFiles.filter { minecraftVersion in it.gameVersions }
        // With no file for the version the project is kept as UNKNOWN rather than dropped.
        if (archivos.isEmpty()) return ServerSideHint.UNKNOWN
        // The `!!` cannot fail because the list was just checked to be non-empty. The newest file
        // by fileDate alone decides the side; on equal dates the first one wins.
        return curseForgeSide(archivos.maxByOrNull { it.fileDate }!!.gameVersions)
    }
}
