package com.allavel.launcher.features.serverpacks

import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.features.hosting.local.CreateProgress
import com.allavel.launcher.features.hosting.local.Eula
import com.allavel.launcher.features.hosting.local.LocalServerManager
import com.allavel.launcher.features.hosting.local.McJarsApi
import com.allavel.launcher.features.hosting.local.ServerBuild
import com.allavel.launcher.features.modpacks.export.PackZip
import com.allavel.launcher.features.modpacks.export.sha1Of
import com.allavel.launcher.features.modpacks.install.ModpackPlan
import com.allavel.launcher.features.modpacks.mrpack.Mrpack
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Assemble un pack serveur prêt à lancer :
 * - télécharge le jar serveur correspondant au loader + MC (MCJars) ;
 * - copie les mods sélectionnés + (optionnel) config/ et defaultconfigs/ ;
 * - génère `start.bat` + `start.sh` au bon Java ;
 * - accepte l'EULA si l'auteur l'a demandé.
 *
 * Ne lance/n'arrête rien : c'est seulement le contenu.
 */
class ServerPackBuilder(
    private val mcjars: McJarsApi,
    private val install: suspend (
        dir: Path, build: ServerBuild, onProgress: (CreateProgress) -> Unit,
    ) -> Unit,
    private val sides: ServerSideLookup,
    private val workDir: Path,
) {

    /** Planifie : quels mods de `<gameDir>/mods` et leur side détecté. */
    suspend fun plan(
        gameDir: Path,
        marks: Map<String, ModSide> = emptyMap(),
    ): ServerPackPlan = withContext(Dispatchers.IO) {
        val rels = FileTrees.listFiles(gameDir.resolve("mods"))
            .filter { !it.contains('/') && it.endsWith(".jar") }
            .map { "mods/$it" }
        // Remote sides are keyed by SHA-1, so each mod finds its entry through its own hash.
        val hashes = rels.associateWith { sha1Of(gameDir.resolve(it)) }
        var lookupError: String? = null
        val remote = try {
            sides.serverSides(hashes.values.toSet())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed side lookup still yields a plan. Every mod is decided without remote data,
            // and the message is reported beside it.
            lookupError = e.message ?: e.javaClass.simpleName
            emptyMap()
        }
        val mods = rels.map { rel ->
            val jar = JarMetadata.read(gameDir.resolve(rel))
            val an = rel.substringAfter('/')
            // La correction de l'auteur prime sur toute analyse.
            val (side, reason) = marks[rel]?.let { it to SideReason.AUTHOR }
                ?: decideSide(jar, an, remote[hashes[rel]])
            // The file name is used when the jar declares no name or a blank one.
            PackMod(rel, jar.name?.takeIf { it.isNotBlank() } ?: an, side, reason)
        }
        ServerPackPlan(mods, lookupError)
    }

    /** Construit le pack. Option [PackOutput] (dossier finalisé ou zip distribuable). */
    suspend fun build(
        instance: Instance,
        gameDir: Path,
        request: ServerPackRequest,
        onProgress: (fraction: Float?, status: UiText) -> Unit = { _, _ -> },
    ): ServerPackResult = withContext(Dispatchers.IO) {
        // On ne construit rien si la version Minecraft est douteuse.
        if (!ModpackPlan.isSafeVersionId(instance.minecraftVersion)) {
            throw UserFacingException(
                UiText.of(ServerPackStrings.badVersion, instance.minecraftVersion),
            )
        }
        val type = serverType(instance.loader)
        val softwareName = if (instance.loader == LoaderType.VANILLA) "Vanilla" else instance.loader.displayName

        onProgress(null, UiText.of(ServerPackStrings.findingServer, softwareName))
        val (build, mismatch) = pickBuild(type, instance)
        // The Java version falls back to defaultJava if the lookup fails or does not list this
        // Minecraft version.
        val javaMajor = runCatching {
            mcjars.versions(type).firstOrNull { it.id == instance.minecraftVersion }?.javaMajor
        }.getOrNull() ?: defaultJava(instance.minecraftVersion)

        val outputDir = (request.output as? PackOutput.Folder)?.dir
        // This is checked before any download so a non-empty target fails fast. A missing target
        // is accepted.
        if (outputDir != null && Files.exists(outputDir, LinkOption.NOFOLLOW_LINKS) &&
            Files.list(outputDir).use { it.findAny().isPresent }
        ) {
            throw UserFacingException(
                UiText.of(ServerPackStrings.folderNotEmpty, outputDir.toString()),
            )
        }

        // Pack EN STAGING ; on ne finalise qu'au succès (rien d'incomplet à l'emplacement final).
        val staging = workDir.resolve("pack-${UUID.randomUUID().toString().take(8)}")
        try {
            Files.createDirectories(staging)
            // The server is installed first because launchTarget looks for its jar in staging.
            install(staging, build) { p ->
                onProgress(p.fraction, UiText.of(ServerPackStrings.downloadingServer, softwareName))
            }

            // Mods serveur : sélection limitée aux .jar à plat dans mods/.
            onProgress(null, UiText.of(ServerPackStrings.copyingMods))
            val servermods = request.mods
                .filter {
                    // Each entry must be exactly "mods/<name>.jar", so a copy never leaves
                    // staging/mods. For example, "mods/../x.jar" is rejected because "../x.jar"
                    // contains '/'.
                    it.startsWith("mods/") && !it.removePrefix("mods/").contains('/') &&
                        it.endsWith(".jar")
                }
            Files.createDirectories(staging.resolve("mods"))
            servermods.forEach { rel ->
                val src = gameDir.resolve(rel)
                // A requested mod that is absent on disk is skipped, but it is still counted in
                // the result's mod total.
                if (Files.isRegularFile(src)) {
                    Files.copy(src, staging.resolve(rel), StandardCopyOption.REPLACE_EXISTING)
                }
            }

            if (request.includeConfigs) {
                listOf("config", "defaultconfigs").forEach { dir ->
                    val src = gameDir.resolve(dir)
                    if (Files.isDirectory(src)) FileTrees.copyRecursively(src, staging.resolve(dir))
                }
            }

            // Cibles de lancement : une pour Windows, une pour Unix (repli sur celle de Windows).
            val launch = LocalServerManager.launchTarget(staging, windows = true)
                ?: throw UserFacingException(UiText.of(ServerPackStrings.noServerJar, softwareName))
            val launchUnix = LocalServerManager.launchTarget(staging, windows = false) ?: launch
            Files.writeString(
                staging.resolve("start.bat"),
                StartScripts.windows(launch, request.memoryMb, javaMajor),
            )
            val sh = staging.resolve("start.sh")
            Files.writeString(sh, StartScripts.unix(launchUnix, request.memoryMb, javaMajor))
            // With ownerOnly set to false, the script becomes executable for every user.
            sh.toFile().setExecutable(true, false)
            // L'EULA n'est acceptée que si l'auteur y a consenti.
            if (request.eulaAccepted) Eula.accept(staging, acceptedByUser = true)

            // Finalisation vers l'emplacement cible.
            val result = when (val out = request.output) {
                is PackOutput.Folder -> {
                    // The emptiness check above leaves at most an empty directory here, which
                    // deleteIfExists can remove so that the move can create the target.
                    Files.deleteIfExists(out.dir)
                    FileTrees.move(staging, out.dir)
                    out.dir
                }
                is PackOutput.Zip -> {
                    onProgress(0f, UiText.of(ServerPackStrings.zipping))
                    // Le zip contient exactement les fichiers du staging.
                    val entries = FileTrees.listFiles(staging).map { it to staging.resolve(it) }
                    PackZip.write(out.file, texts = emptyList(), files = entries) {
                        onProgress(it, UiText.of(ServerPackStrings.zipping))
                    }
                    out.file
                }
            }
            ServerPackResult(
                output = result, instanceName = instance.name,
                software = type, softwareName = softwareName,
                minecraftVersion = instance.minecraftVersion,
                build = build, javaMajor = javaMajor, mods = servermods.size, launch = launch,
                loaderMismatch = mismatch,
            )
        } finally {
            // This also runs on success. After a folder move the staging directory is already
            // gone, and after a zip it removes the copy. runCatching keeps a cleanup failure from
            // replacing the result or the original exception.
            runCatching { FileTrees.deleteRecursively(staging) }   // best-effort, voie d'erreur comprise
        }
    }

    /**
     * Choisit le build MCJars qui correspond à la version de loader de l'instance ;
     * sinon le premier proposé, avec un avertissement de décalage.
     */
    internal suspend fun pickBuild(type: String, instance: Instance): Pair<ServerBuild, String?> {
        val candidates = mcjars.builds(type, instance.minecraftVersion)
        if (candidates.isEmpty()) {
            throw UserFacingException(
                UiText.of(
                    ServerPackStrings.noBuild,
                    instance.loader.displayName, instance.minecraftVersion,
                ),
            )
        }
        // Pas de version de loader (ou vanilla) → premier build de MCJars, sans avertissement.
        val wanted = instance.loaderVersion?.takeIf { instance.loader != LoaderType.VANILLA }
            ?.let { Mrpack.packLoaderVersion(instance.loader, instance.minecraftVersion, it) }
            ?: return candidates.first() to null
        // The translated pack loader version or the instance's raw loader version is accepted.
        candidates.firstOrNull {
            it.projectVersionId == wanted || it.projectVersionId == instance.loaderVersion
        }?.let { return it to null }
        val fallback = candidates.first()
        // On montre ce que MCJars propose vraiment à la place de la version voulue.
        val offered = fallback.projectVersionId ?: fallback.name
        // For example, a fallback build "0.15.0" gives the warning "0.15.0 (≠ 0.16.2)".
        return fallback to
            "$offered (≠ $wanted)"
    }

    companion object {
        /** Type de serveur MCJars pour un loader. */
        fun serverType(loader: LoaderType): String = when (loader) {
            // Because this when is exhaustive over LoaderType, a new loader will not compile until
            // it is given a type here.
            LoaderType.VANILLA -> "VANILLA"
            LoaderType.FABRIC -> "FABRIC"
            LoaderType.QUILT -> "QUILT"
            LoaderType.FORGE -> "FORGE"
            LoaderType.NEOFORGE -> "NEOFORGE"
        }

        /** Java par défaut si MCJars ne le renvoie pas. */
        fun defaultJava(mc: String): Int {
            // Segments that are not plain integers are dropped and a missing minor or patch counts
            // as 0. For example, "1.20.4" gives 17, "1.20.5" gives 21, "1.16.5" gives 8, and an
            // unparseable first segment or a first number of 2 or more gives 21.
            val parts = mc.split('.').mapNotNull { it.toIntOrNull() }
            val major = parts.getOrNull(0) ?: return 21
            return when {
                major >= 2 -> 21
                else -> {
                    val y = parts.getOrNull(1) ?: 0
                    val z = parts.getOrNull(2) ?: 0
                    when {
                        y > 20 || (y == 20 && z >= 5) -> 21
                        y >= 17 -> 17
                        else -> 8
                    }
                }
            }
        }
    }
}
