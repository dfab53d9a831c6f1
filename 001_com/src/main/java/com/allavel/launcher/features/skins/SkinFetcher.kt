/*
 * Turns a skin source into a SkinCandidate by downloading its image and validating it as a skin
 * PNG. fetch branches on the SkinSource subtype. Player names and UUIDs go through the lookup and
 * then fromPlayer, which adds an optional cape. Texture hashes and links go through image, while
 * NameMC ids have their own status rules. Errors surface as SkinSourceException with a kind and a
 * UI message, but a failed cape is logged and dropped.
 */
package com.allavel.launcher.features.skins

import com.allavel.launcher.core.Endpoints
import com.allavel.launcher.i18n.UiText
import org.slf4j.LoggerFactory
import java.net.URI
import java.util.concurrent.CancellationException

/**
 * Résout une source de skin en [SkinCandidate] : télécharge et valide l'image,
 * récupère les textures d'un joueur et sa cape au besoin.
 */
class SkinFetcher(
    private val downloader: SkinDownloader,
    val lookup: PlayerLookup,
    private val endpoints: Endpoints,
) {

    private val log = LoggerFactory.getLogger(SkinFetcher::class.java)

    /**
     * Each branch fills displayHint, origin and the variant. The variant is guessed from the
     * pixels, except for players, whose textures state slim or classic.
     */
    suspend fun fetch(source: SkinSource): SkinCandidate = when (source) {
        is SkinSource.Refused -> throw SkinSourceException(SkinSourceException.Kind.REFUSED, UiText.of(source.reason))

        is SkinSource.PlayerName -> fromPlayer(lookup.byName(source.name))

        is SkinSource.PlayerUuid -> fromPlayer(lookup.byUuid(source.uuid))

        is SkinSource.MinecraftTexture -> {
            // The hash is turned into a texture URL here, and the lookup then maps it to the URL
            // that is actually downloaded.
            val url = "https://textures.minecraft.net/texture/${source.hash}"
            val png = image(lookup.textureDownloadUrl(url)!!)
            SkinCandidate(
                displayHint = source.hash.take(12),
                origin = CandidateOrigin.TEXTURE,
                png = png,
                variant = SkinPng.guessVariant(png),
                defaultFileStem = "Skin ${source.hash.take(8)}",
            )
        }

        is SkinSource.NameMcSkin -> {
            val imageUrl = "${endpoints.nameMcImages}/i/${source.id}.png"
            val r = downloader.get(imageUrl, 524288)
            // The order matters: the 404 and empty-body case is tested first, so an empty 200
            // reports NOT_FOUND and not NAMEMC_BLOCKED.
            when {
                // Une réponse 2xx vide compte comme une image absente.
                r.status == 404 || (r.status in 200..299 && r.body.isEmpty()) -> throw SkinSourceException(
                    SkinSourceException.Kind.NOT_FOUND, UiText.of(SkinsStrings.nameMcNotFound))
                // Any other non-2xx status, or a 2xx body that is not a PNG, is reported as
                // NAMEMC_BLOCKED and logged once, with no retry.
                r.status !in 200..299 || !SkinPng.isPng(r.body) -> {
                    log.info("NameMC image {} answered HTTP {} ({} bytes); not retried",
                        imageUrl, r.status, r.body.size)
                    throw SkinSourceException(
                        SkinSourceException.Kind.NAMEMC_BLOCKED, UiText.of(SkinsStrings.nameMcBlocked))
                }
                else -> {
                    val png = SkinPng.validate(r.body)
                    SkinCandidate(
                        displayHint = "NameMC ${source.id}",
                        origin = CandidateOrigin.NAMEMC,
                        png = png,
                        variant = SkinPng.guessVariant(png),
                        defaultFileStem = "NameMC ${source.id.take(8)}",
                    )
                }
            }
        }

        is SkinSource.ImageLink -> {
            val png = image(source.url)
            // Le nom du fichier dans l'URL sert de nom proposé.
            val fromUrl = runCatching {
                URI(source.url).path.substringAfterLast('/').substringBeforeLast('.')
            }.getOrNull()
            SkinCandidate(
                displayHint = fromUrl?.takeIf { it.isNotBlank() } ?: "Skin",
                origin = CandidateOrigin.LINK,
                png = png,
                variant = SkinPng.guessVariant(png),
            )
        }
    }

    /**
     * The skin is required: a missing skin URL, or one the lookup cannot map, fails with NO_SKIN
     * before anything is downloaded.
     */
    private suspend fun fromPlayer(t: PlayerTextures): SkinCandidate {
        val skinUrl = t.skinUrl
            ?.let { lookup.textureDownloadUrl(it) }
            ?: throw SkinSourceException(
                SkinSourceException.Kind.NO_SKIN, UiText.of(SkinsStrings.playerNoSkin, t.name))
        val png = image(skinUrl)
        // The cape is optional. A non-2xx status, pixels that are not a cape texture, or any
        // exception leaves capePixels null and keeps the skin.
        val capePixels = t.capeUrl
            ?.let { lookup.textureDownloadUrl(it) }
            ?.let { url ->
                try {
                    val b = downloader.get(url, 524288)
                    val pixels = if (b.status in 200..299) SkinPng.decode(b.body) else null
                    // On ne garde que ce qui est vraiment une texture de cape.
                    pixels?.takeIf { SkinScene.isCapeTexture(it) }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the generic catch below cannot swallow coroutine
                    // cancellation.
                    throw e
                } catch (e: Exception) {
                    log.info("Cape of {} not loaded: {}", t.name, e.toString())
                    null
                }
            }
        return SkinCandidate(
            displayHint = t.name,
            origin = CandidateOrigin.PLAYER,
            png = png,
            variant = if (t.isSlim) SkinVariant.SLIM else SkinVariant.CLASSIC,
            capePixels = capePixels,
            defaultFileStem = t.name,
        )
    }

    /** Télécharge une image puis la valide comme PNG de skin. */
    private suspend fun image(url: String): ValidSkinPng {
        val r = downloader.get(url, 524288)
        // A 404 maps to NOT_FOUND, and any other non-2xx status maps to HTTP with the status code.
        // Unlike the NameMC branch, an empty 2xx body is passed on to validate.
        if (r.status == 404) {
            throw SkinSourceException(SkinSourceException.Kind.NOT_FOUND, UiText.of(SkinsStrings.imageNotFound))
        }
        if (r.status !in 200..299) {
            throw SkinSourceException(
                SkinSourceException.Kind.HTTP, UiText.of(SkinsStrings.downloadFailed, r.status))
        }
        return SkinPng.validate(r.body)
    }
}
