package com.allavel.launcher.features.safety

import com.allavel.launcher.i18n.Tr

/**
 * Strings for the verified-source chip, bilingual.
 *
 * The wording is deliberate about what "verified" does and does not mean:
 * the hash was seen at the provider, nothing more. It is not an audit of
 * the pack's contents.
 */
object VerifiedSourceStrings {

    val verified =
        Tr(en = "Verified · %s", es = "Verificado · %s")

    val verifiedHint =
        Tr(
            en = "This file is byte for byte the one %s distributes.",
            es = "Este archivo es exactamente el que distribuye %s.",
        )

    val modified = Tr(en = "Modified", es = "Modificado")

    val modifiedHint =
        Tr(
            en = "Named like %1\$s from %2\$s, but its contents differ from that download. " +
                "Re-download it unless you changed it yourself.",
            es = "Se llama como %1\$s de %2\$s, pero su contenido es distinto de esa descarga. " +
                "Desc\u00e1rgalo de nuevo salvo que lo hayas cambiado t\u00fa.",
        )

    val unverified = Tr(en = "Unverified", es = "Sin verificar")

    val unverifiedHint =
        Tr(
            en = "Not found on Modrinth or CurseForge: added by hand, from another site, or modified. " +
                "Only keep files from sources you trust.",
            es = "No est\u00e1 en Modrinth ni en CurseForge: a\u00f1adido a mano, de otra web o modificado. " +
                "Conserva solo archivos de fuentes de confianza.",
        )
}
