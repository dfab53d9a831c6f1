package com.allavel.launcher.features.modpacks.mrpack

import com.allavel.launcher.core.net.UrlRules
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import java.nio.file.Path

/** Lee y valida un `.mrpack` (la spec `modrinth.index.json` versión 1 + su reglamento de seguridad). */
object Mrpack {
    /** Nombre del único índice obligatorio del `.mrpack`. */
    const val INDEX = "modrinth.index.json"
    const val OVERRIDES = "overrides/"
    const val CLIENT_OVERRIDES = "client-overrides/"
    const val SERVER_OVERRIDES = "server-overrides/"

    /** Hosts permitidos para las descargas con hash (`files[]` y el propio `.mrpack`). */
    val ALLOWED_HOSTS: Set<String> =
        setOf("cdn.modrinth.com", "github.com", "raw.githubusercontent.com", "gitlab.com")

    /**
     * These are hex lengths: 40 for SHA-1 (20 bytes) and 128 for SHA-512 (64 bytes). Either case
     * is accepted, and the hash is lowercased before use.
     */
    private val HEX40 = Regex("^[0-9a-fA-F]{40}$")
    private val HEX128 = Regex("^[0-9a-fA-F]{128}$")

    /** Tope del `modrinth.index.json` (es texto): 16 MiB. */
    private const val MAX_INDEX_BYTES = 16 * 1024 * 1024

    /**
     * Lee y parsea el índice SIN validarlo. Lanza [MrpackException] si falta, excede el tope o
     * no parsea.
     */
    fun readIndex(mrpack: Path): MrpackIndex {
        // A missing entry gives null and the noIndex error. That throw is not caught by the catch
        // clauses below.
        val text = try {
            com.allavel.launcher.core.storage.Archives.readZipEntry(mrpack, INDEX, MAX_INDEX_BYTES)
                ?: throw MrpackException(UiText.of(ModpacksStrings.noIndex))
        } catch (e: com.allavel.launcher.core.storage.ZipEntryTooLargeException) {
            throw MrpackException(UiText.of(ModpacksStrings.indexTooLarge), e)
        } catch (e: java.util.zip.ZipException) {
            throw MrpackException(UiText.of(ModpacksStrings.notAZip, e.message ?: ""), e)
        }
        // An MrpackException is passed on unchanged. Any other failure becomes badIndex with its
        // message cut to 200 characters.
        return try {
            launcherJson.decodeFromString(MrpackIndex.serializer(), text)
        } catch (e: MrpackException) {
            throw e
        } catch (e: Exception) {
            throw MrpackException(UiText.of(ModpacksStrings.badIndex, e.message?.take(200).orEmpty()), e)
        }
    }

    /** Lee y valida, lanzando [MrpackException] si no cumple la whitelist. */
    fun read(mrpack: Path): ValidatedPack = validate(readIndex(mrpack))

    fun validate(index: MrpackIndex): ValidatedPack {
        if (index.formatVersion != 1) {
            throw MrpackException(UiText.of(ModpacksStrings.badFormatVersion, index.formatVersion))
        }
        if (index.game != "minecraft") {
            throw MrpackException(UiText.of(ModpacksStrings.badGame, index.game))
        }
        val mc = index.dependencies["minecraft"]
            ?.takeIf { it.isNotBlank() }
            ?: throw MrpackException(UiText.of(ModpacksStrings.noMinecraft))

        // Any dependency other than minecraft or a known loader rejects the pack instead of being
        // ignored.
        val unknownDeps = index.dependencies.keys - LoaderType.mrpackKeys - "minecraft"
        if (unknownDeps.isNotEmpty()) {
            throw MrpackException(UiText.of(ModpacksStrings.unknownDependency, unknownDeps.joinToString()))
        }
        val loaderEntries = index.dependencies.filterKeys { it in LoaderType.mrpackKeys }
        // At most one loader entry remains after this check, so firstOrNull below is unambiguous.
        if (loaderEntries.size > 1) {
            throw MrpackException(UiText.of(ModpacksStrings.multipleLoaders, loaderEntries.keys.joinToString()))
        }
        // Every key here comes from LoaderType.mrpackKeys, so the `!!` relies on byMrpackKey
        // resolving each of them. With no loader entry the pack is VANILLA and rawLoaderVersion is
        // null.
        val loader = loaderEntries.entries.firstOrNull()?.let { LoaderType.byMrpackKey(it.key)!! }
            ?: LoaderType.VANILLA
        val rawLoaderVersion = loaderEntries.entries.firstOrNull()?.value

        // Las versiones de Minecraft y del cargador deben ser ids de versión seguros.
        if (!ModpackPlan.isSafeVersionId(mc)) {
            // Rejected values are cut to 80 characters in the message.
            throw MrpackException(UiText.of(ModpacksStrings.badVersion, "minecraft", mc.take(80)))
        }
        if (rawLoaderVersion != null && !ModpackPlan.isSafeVersionId(rawLoaderVersion)) {
            throw MrpackException(
                UiText.of(ModpacksStrings.badVersion, loaderEntries.keys.first(), rawLoaderVersion.take(80)),
            )
        }

        // Paths are recorded before the `unsupported` skip. A duplicate of a skipped file still
        // rejects the whole pack.
        val seen = HashSet<String>()
        val clientFiles = index.files.mapNotNull { pf ->
            if (!SafePaths.isSafeRelativePath(pf.path)) {
                throw MrpackException(UiText.of(ModpacksStrings.unsafePath, pf.path))
            }
            // Sin distinguir mayúsculas: en Windows/macOS dos rutas que solo difieren en
            // mayúsculas pisan el mismo archivo.
            val key = pf.path.lowercase()
            if (!seen.add(key)) throw MrpackException(UiText.of(ModpacksStrings.duplicatePath, pf.path))

            val sha1 = pf.hashes["sha1"]?.takeIf { HEX40.matches(it) }
                ?: throw MrpackException(UiText.of(ModpacksStrings.missingHash, "sha1", pf.path))
            val sha512 = pf.hashes["sha512"]?.takeIf { HEX128.matches(it) }
                ?: throw MrpackException(UiText.of(ModpacksStrings.missingHash, "sha512", pf.path))
            if (pf.downloads.isEmpty()) {
                throw MrpackException(UiText.of(ModpacksStrings.noDownloads, pf.path))
            }
            // The first https URL on an allowed host wins and later mirrors are ignored. The pack
            // fails only when no URL qualifies, and the error lists each host, or the raw URL if
            // no host can be parsed.
            val url = pf.downloads.firstOrNull { isAllowedUrl(it) }
                ?: throw MrpackException(
                    UiText.of(
                        ModpacksStrings.disallowedHost,
                        pf.path,
                        pf.downloads.joinToString { UrlRules.hostOf(it) ?: it },
                    ),
                )

            // `unsupported` se omite: antes de filtrar se exige hashes y URL válidos (fail-closed)
            // para que un `.mrpack` corrupto no pase desapercibido por estar en una rama opcional.
            if (pf.env?.client == "unsupported") return@mapNotNull null

            ClientFile(
                path = pf.path,
                url = url,
                sha1 = sha1.lowercase(),
                sha512 = sha512.lowercase(),
                size = pf.fileSize,
            )
        }

        // loaderVersion is stored in launcher form, while mcVersion is kept exactly as the pack
        // gives it.
        return ValidatedPack(
            index = index,
            minecraftVersion = mc,
            loader = loader,
            loaderVersion = rawLoaderVersion?.let { launcherLoaderVersion(loader, mc, it) },
            clientFiles = clientFiles,
        )
    }

    /**
     * La versión del cargador del pack → la que usa el launcher. Forge lleva el prefijo `<mc>-`
     * en el launcher (se antepone si el pack no lo trae); NeoForge solo lleva el prefijo
     * `1.20.1-` en 1.20.1; el resto coincide.
     */
    fun launcherLoaderVersion(loader: LoaderType, mc: String, version: String): String = when {
        // Forge versions get the Minecraft prefix unless they already have it: mc "1.20.1" with
        // "47.2.0" gives "1.20.1-47.2.0", and "1.20.1-47.2.0" stays the same.
        loader == LoaderType.FORGE && !version.startsWith("$mc-") -> "$mc-$version"
        // NeoForge gets a prefix only on 1.20.1. On any other Minecraft version its version is
        // returned unchanged.
        loader == LoaderType.NEOFORGE && mc == "1.20.1" && !version.startsWith("1.20.1-") -> "1.20.1-$version"
        else -> version
    }

    /** Inversa de [launcherLoaderVersion]: la versión como la guarda el `modrinth.index.json`. */
    fun packLoaderVersion(loader: LoaderType, mc: String, version: String): String = when (loader) {
        // removePrefix does nothing when the prefix is absent, so "1.20.1-47.2.0" gives "47.2.0"
        // and a bare "47.2.0" passes through.
        LoaderType.FORGE -> version.removePrefix("$mc-")
        LoaderType.NEOFORGE -> if (mc == "1.20.1") version.removePrefix("1.20.1-") else version
        else -> version
    }

    /** https + host en [ALLOWED_HOSTS]. */
    fun isAllowedUrl(url: String): Boolean =
        com.allavel.launcher.core.net.UrlRules.isHttpsOnHosts(url) { it in ALLOWED_HOSTS }

    /**
     * Descarga del `.mrpack` de un [ProjectVersion] de Modrinth, con su hash verificado (sha512
     * si está; si no, sha1). De los archivos `.mrpack` se prefiere el `primary` y, si no hay, el
     * primero; el host se valida contra [ALLOWED_HOSTS]. Lanza [MrpackException] si la versión
     * no trae `.mrpack`, su host no está permitido o no trae un hash válido.
     */
    fun packDownload(
        version: com.allavel.launcher.core.modrinth.ProjectVersion,
        target: Path,
    ): com.allavel.launcher.core.net.DownloadRequest {
        // The `.mrpack` suffix is matched without regard to case.
        val file = version.files.filter { it.filename.endsWith(".mrpack", true) }
            .let { packs -> packs.firstOrNull { it.primary } ?: packs.firstOrNull() }
            ?: throw MrpackException(
                UiText.of(
                    ModpacksStrings.noPackFile,
                    version.name.ifBlank { version.versionNumber }.ifBlank { version.id },
                ),
            )
        if (!isAllowedUrl(file.url)) {
            throw MrpackException(
                UiText.of(ModpacksStrings.disallowedHost, file.filename, UrlRules.hostOf(file.url) ?: file.url),
            )
        }
        // Si el hash declarado no tiene el formato esperado no hay verificación posible: fallar
        // cerrado.
        val checksum = file.hashes.sha512?.takeIf { HEX128.matches(it) }
            ?.let { com.allavel.launcher.core.net.Checksum.sha512(it.lowercase()) }
            ?: file.hashes.sha1?.takeIf { HEX40.matches(it) }
                ?.let { com.allavel.launcher.core.net.Checksum.sha1(it.lowercase()) }
            ?: throw MrpackException(UiText.of(ModpacksStrings.missingHash, "sha512", file.filename))
        // A size of zero or less becomes null, so no size is checked and only the hash applies.
        return com.allavel.launcher.core.net.DownloadRequest(
            url = file.url,
            target = target,
            checksums = listOf(checksum),
            size = file.size.takeIf { it > 0 },
        )
    }

    /**
     * Ruta relativa de destino de una entrada `overrides/` o `client-overrides/` del zip, o
     * `null` si no lo es (o queda vacía o es un directorio).
     */
    fun overrideTarget(entryName: String): String? {
        // Both prefixes end in "/", so "overrides-x/a" does not match. Server-overrides entries
        // return null here.
        val rel = when {
            entryName.startsWith(OVERRIDES) -> entryName.removePrefix(OVERRIDES)
            entryName.startsWith(CLIENT_OVERRIDES) -> entryName.removePrefix(CLIENT_OVERRIDES)
            else -> return null
        }
        // "overrides/config/a.toml" gives "config/a.toml". Both "overrides/" and
        // "overrides/config/" give null.
        return rel.takeIf { it.isNotEmpty() && !it.endsWith("/") }
    }
}
