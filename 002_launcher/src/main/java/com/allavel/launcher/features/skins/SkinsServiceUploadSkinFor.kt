package com.allavel.launcher.features.skins

import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lit et valide le fichier PNG, puis l'envoie pour la variante. */
suspend fun SkinsService.uploadFile(
    accountId: String,
    path: Path,
    variant: SkinVariant,
): SkinProfile {
    // The file is read on the IO dispatcher, fully before authorized runs.
    val png = withContext(Dispatchers.IO) { SkinsService.readSkinFile(path) }
    return authorized(accountId) { ctx -> api.uploadSkin(ctx, variant, png) }
}
