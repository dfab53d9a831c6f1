package com.allavel.launcher.features.perf

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.components.Formatters
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Recomendação de RAM para a instância: heurística pelo número de mods, pelo loader e pelos shaders,
 * limitada pela RAM física da máquina, junto com os flags de GC sugeridos (G1 ou ZGC).
 */
object SmartMemory {

    /** Mínimo de RAM recomendado ao jogo. */
    const val MIN_MB = 1024
    /** Arredondamos pra baixo aos múltiplos de 512 MB (recomendação limpa). */
    const val STEP_MB = 512
    /** Mods de shaders (Iris/Oculus). Só eles usam a pasta de shaderpacks. */
    private val SHADER_MODS = listOf("iris", "oculus")

    /** Recomenda a RAM a partir do que já foi lido da instância e da máquina. */
    fun recommend(input: MemoryInput): MemoryPick {
        val reasons = mutableListOf<UiText>()

        // Base escalada pelo número de mods; vanilla antiga (< 1.13) pede menos. Até 8 GB.
        var mb = when {
            input.modCount == 0 -> if (isLegacy(input.minecraftVersion)) 1536 else 2048
            input.modCount < 50 -> 3072
            input.modCount < 150 -> 5120
            input.modCount < 250 -> 6656
            else -> 8192
        }
        reasons += if (input.modCount == 0) UiText.of(PerfStrings.reasonVanilla, Formatters.memoryMb(mb))
        else UiText.of(PerfStrings.reasonMods, input.modCount, Formatters.memoryMb(mb))

        // Forge/NeoForge com mods → margem extra.
        if ((input.loader == LoaderType.FORGE || input.loader == LoaderType.NEOFORGE) && input.modCount > 0) {
            // The extra margin is only added when there are mods.
            mb += 1024
            reasons += UiText.of(PerfStrings.reasonForge, input.loader.displayName)
        }

        // Shaders (exige Iris/Oculus + shaderpacks/).
        if (input.shaders) {
            mb += 1024
            reasons += UiText.of(PerfStrings.reasonShaders)
        }

        // Teto: nunca acima de min(metade da máquina, máquina − 3 GB).
        val cap = capMb(input.physicalMb)
        when {
            cap != null && mb > cap -> {
                mb = cap
                // cap is non-null only when physicalMb is, so the !! holds here. The capped reason
                // replaces the "fits" reason; only one of the two is added.
                reasons += UiText.of(PerfStrings.reasonCapped, Formatters.memoryMb(cap), Formatters.memoryMb(input.physicalMb!!.toInt()))
            }
            input.physicalMb != null ->
                reasons += UiText.of(PerfStrings.reasonFits, Formatters.memoryMb(input.physicalMb!!.toInt()))
        }

        val recommendedMb = roundDown(mb).coerceAtLeast(MIN_MB)
        // The GC is chosen from the final heap, after cap and rounding, not from the raw estimate.
        val (gcFlags, gcReason) = gcFlags(input.javaMajor, recommendedMb)
        return MemoryPick(recommendedMb, reasons, gcFlags, gcReason)
    }

    /**
     * Teto de RAM do jogo pra uma máquina com [physicalMb] de RAM: o menor entre metade da máquina e
     * `máquina − 3 GB`, arredondado pra baixo ao múltiplo de 512 MB e nunca abaixo de [MIN_MB].
     * Null se a RAM física não foi lida (sem teto conhecido).
     */
    fun capMb(physicalMb: Long?): Int? =
        physicalMb?.let { roundDown(Math.min(it / 2, it - 3072).toInt()).coerceAtLeast(MIN_MB) }

    /**
     * Flags de GC: ZGC quando [javaMajor] ≥ 21 e o heap tem ≥ 12 GB (com `-XX:+ZGenerational` antes do
     * Java 23); caso contrário G1 com flags de baixa pausa, usando regiões de 16 MB quando o heap tem
     * ≥ 12 GB. [Pair] de (flags, motivo descritivo).
     */
    fun gcFlags(javaMajor: Int?, heapMb: Int): Pair<List<String>, UiText> {
        // An unknown Java version always falls back to G1.
        val zgc = javaMajor != null && javaMajor >= 21 && heapMb >= 12288
        if (zgc) {
            // No Java 21/22 o modo geracional do ZGC é ativado explicitamente.
            val flags = if (javaMajor!! >= 23) listOf("-XX:+UseZGC") else listOf("-XX:+UseZGC", "-XX:+ZGenerational")
            return flags to UiText.of(PerfStrings.gcZgc, javaMajor)
        }
        // Each piece ends with a space so the split yields separate flags. Without it two flags
        // would merge into one token.
        val g1Flags = "-XX:+UseG1GC " +
            "-XX:+ParallelRefProcEnabled -XX:MaxGCPauseMillis=200 " +
            "-XX:+UnlockExperimentalVMOptions " +
            "-XX:+DisableExplicitGC -XX:G1NewSizePercent=30 -XX:G1MaxNewSizePercent=40 " +
            "-XX:G1HeapRegionSize=8M -XX:G1ReservePercent=20 " +
            "-XX:G1HeapWastePercent=5 -XX:G1MixedGCCountTarget=4 " +
            "-XX:InitiatingHeapOccupancyPercent=15 -XX:G1MixedGCLiveThresholdPercent=90 " +
            "-XX:G1RSetUpdatingPauseTimePercent=5 -XX:SurvivorRatio=32 " +
            "-XX:+PerfDisableSharedMem -XX:MaxTenuringThreshold=1"
        // Heap grande + G1: regiões de 16 MB.
        val g1 = g1Flags.split(' ').filter { it.isNotBlank() }
            .map { if (heapMb >= 12288 && it.startsWith("-XX:G1HeapRegionSize=")) "-XX:G1HeapRegionSize=16M" else it }
        return g1 to UiText.of(PerfStrings.gcG1)
    }

    /** Avisos sobre a escolha de RAM do usuário. */
    fun warnings(maxMb: Int, pick: MemoryPick, physicalMb: Long?): List<MemoryWarning> = buildList {
        // Only one of TOO_MUCH_FOR_PC and FAR_ABOVE_NEED is added, and the machine check wins.
        // BELOW_NEED is checked on its own. For example, 2048 against a recommended 4096 gives
        // 20480 < 24576, so it is added.
        when {
            // Acima de (máquina − 2 GB).
            physicalMb != null && maxMb > physicalMb - 2048 -> add(MemoryWarning.TOO_MUCH_FOR_PC)
            // Acima do dobro do necessário com ≥ 4 GB de sobra.
            maxMb >= pick.recommendedMb * 2 && maxMb - pick.recommendedMb >= 4096 -> add(MemoryWarning.FAR_ABOVE_NEED)
        }
        // Abaixo do recomendado.
        if (maxMb * 10 < pick.recommendedMb * 6) add(MemoryWarning.BELOW_NEED) // maxMb < 0,6×recommended
    }

    /** Versões “velhas” (até 1.12) usam uma base de RAM menor. */
    fun isLegacy(minecraftVersion: String): Boolean {
        // "1.20.4" gives 20, so it is not legacy. Strings not starting with "1.<digits>" are
        // treated as not legacy and get the 2048 base.
        val minor = Regex("^1\\.(\\d+)").find(minecraftVersion)?.groupValues?.get(1)?.toIntOrNull() ?: return false
        return minor < 13
    }

    /** Arredonda pra baixo ao múltiplo mais próximo de [STEP_MB] (512). */
    fun roundDown(mb: Int): Int = mb - Math.floorMod(mb, STEP_MB)

    /**
     * Inspeção rápida da instância: conta os mods `.jar` da pasta de mods e o sinal de shaders.
     * `shaders` = algum mod Iris/Oculus + pasta de shaderpacks com alguma entrada não oculta.
     */
    fun scanInstance(gameDir: Path): Pair<Int, Boolean> {
        val modsDir = gameDir.resolve(ContentKind.MODS.folder)
        // Only names ending in ".jar" count, so files with other suffixes are left out.
        val jars = list(modsDir).filter { it.endsWith(".jar", ignoreCase = true) }
        // This is a substring match, so any jar whose name contains "iris" or "oculus" counts.
        val hasShaderMod = jars.any { name -> SHADER_MODS.any { name.contains(it, ignoreCase = true) } }
        // Shaderpacks is only listed when a shader mod jar exists. Names starting with "." are
        // ignored.
        val hasPacks = hasShaderMod && list(gameDir.resolve(ContentKind.SHADERS.folder)).any { !it.startsWith(".") }
        return jars.size to hasPacks
    }

    /** Nomes das entradas de [dir]; lista vazia se não for diretório ou se a leitura falhar. */
    private fun list(dir: Path): List<String> =
        if (!Files.isDirectory(dir)) emptyList()
        else runCatching { Files.list(dir).use { stream -> stream.map { it.name }.toList() } }.getOrDefault(emptyList())
}
