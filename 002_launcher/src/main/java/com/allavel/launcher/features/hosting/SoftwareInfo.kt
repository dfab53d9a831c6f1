package com.allavel.launcher.features.hosting

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Grass
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.ui.graphics.vector.ImageVector

import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.ui.icons.AllavelIcons

/**
 * Descrição curta e ícone para um servidor com base no nome do software. Reconhece palavras
 * inteiras (evita "Paper" dentro de "papermc").
 */
object SoftwareInfo {

    /**
     * The first matching entry wins, so when a name holds several keys, the one listed earlier
     * decides. For example, "Paper Minecraft" resolves to Paper because MINECRAFT comes last.
     * Matching is by whole word, so NEOFORGE never also hits FORGE.
     */
    private val known: List<Pair<String, Pair<Tr, ImageVector>>> = listOf(
        "NEOFORGE" to (HostingStrings.swNeoForge to AllavelIcons.neoForge),
        "PURPUR" to (HostingStrings.swPurpur to Icons.Outlined.AutoAwesome),
        "PUFFERFISH" to (HostingStrings.swPufferfish to Icons.Outlined.Speed),
        "FOLIA" to (HostingStrings.swFolia to Icons.Outlined.Groups),
        "PAPER" to (HostingStrings.swPaper to Icons.Outlined.Bolt),
        "FABRIC" to (HostingStrings.swFabric to AllavelIcons.fabric),
        "QUILT" to (HostingStrings.swQuilt to AllavelIcons.quilt),
        "FORGE" to (HostingStrings.swForge to AllavelIcons.forge),
        "SPIGOT" to (HostingStrings.swSpigot to Icons.Outlined.Extension),
        "SPONGE" to (HostingStrings.swSponge to Icons.Outlined.Extension),
        "BEDROCK" to (HostingStrings.swBedrock to Icons.Outlined.PhoneAndroid),
        "MODPACK" to (HostingStrings.swModpack to Icons.Outlined.Inventory2),
        "CURSEFORGE" to (HostingStrings.swModpack to Icons.Outlined.Inventory2),
        "VANILLA" to (HostingStrings.swVanilla to Icons.Outlined.Grass),
        "MINECRAFT" to (HostingStrings.swVanilla to Icons.Outlined.Grass),
    )

    /** Ordem de popularidade (popular primeiro): Paper, Vanilla, Fabric, Forge, NeoForge, Purpur. */
    private val top = listOf("PAPER", "VANILLA", "FABRIC", "FORGE", "NEOFORGE", "PURPUR")

    /**
     * The text is upper-cased and the keys are already upper case, so matching ignores case.
     * Underscores and digits count as word characters: "Paper-1.20" matches PAPER, but "PAPER_1"
     * does not.
     */
    private fun word(key: String, text: String): Boolean =
        Regex("\\b$key\\b").containsMatchIn(text.uppercase())

    /**
     * Null means no key matched. Callers then fall back to no description, or to the generic
     * server icon.
     */
    private fun match(text: String): Pair<Tr, ImageVector>? =
        known.firstOrNull { word(it.first, text) }?.second

    /** Descrição curta para o nome (ou null se não reconhecer). */
    fun description(text: String): Tr? = match(text)?.first

    /** Ícone para o software do servidor. */
    fun icon(text: String): ImageVector = match(text)?.second ?: Icons.Outlined.Dns

    /** Posição na ordem de popularidade (menor = mais popular); desconhecidos vão ao fim. */
    fun rank(text: String): Int =
        top.indexOfFirst { word(it, text) }.let { if (it < 0) 100 else it }

    /** Descrição curta para o tipo de software (ex.: `PAPER`). */
    fun typeDescription(id: String): Tr? = known.firstOrNull { it.first == id.uppercase() }?.second?.first

    /** Ícone para o tipo de software (mesmo mapeamento dos servidores). */
    fun typeIcon(id: String): ImageVector =
        known.firstOrNull { it.first == id.uppercase() }?.second?.second ?: Icons.Outlined.Dns

    /** Posição do tipo de software na ordem de popularidade (menor = mais popular). */
    fun typeRank(id: String): Int =
        top.indexOf(id.uppercase()).let { if (it < 0) 100 else it }
}
