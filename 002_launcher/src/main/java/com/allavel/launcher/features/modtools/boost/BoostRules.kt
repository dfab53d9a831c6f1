package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.content.VersionPredicates
import com.allavel.launcher.features.modtools.check.ModFile
import com.allavel.launcher.features.modtools.check.PreLaunchRules
import com.allavel.launcher.game.loaders.LoaderType

/**
 * Catalogo fisso + logica pura di The Booster — saltare ciò che il modpack
 * ha già, riconoscere i conflitti (mods che ne rompono altre, renderer in
 * conflitto, OptiFine), calcolare la memoria.
 */
object BoostRules {

    /** Cos'è installato nella cartella mods, visto dal solo meta. */
    data class Installed(
        // Tutti gli id caricabili: quelli delle entry, i loro `provides`
        // e quelli degli embedded.
        val ids: Set<String>,
        val breaks: Map<String, String>, // id rotto -> mod che lo rompe
        val optifine: Boolean,
    )

    /** Catalogo del loader: le mods proposte, in ordine. */
    fun catalog(loader: LoaderType): List<BoostMod> = when (loader) {
        /**
         * List order is the proposal order. Vanilla proposes nothing.
         */
        LoaderType.FABRIC, LoaderType.QUILT -> listOf(SODIUM, LITHIUM, FERRITE, MODERNFIX, IMMEDIATELYFAST, ENTITYCULLING, KRYPTON)
        LoaderType.FORGE -> listOf(EMBEDDIUM, MODERNFIX, FERRITE, IMMEDIATELYFAST, ENTITYCULLING)
        LoaderType.NEOFORGE -> listOf(SODIUM, MODERNFIX, FERRITE, IMMEDIATELYFAST, ENTITYCULLING)
        LoaderType.VANILLA -> emptyList()
    }

    fun installed(files: List<ModFile>, loader: LoaderType, minecraftVersion: String): Installed {
        val ids = HashSet<String>()
        val breaks = HashMap<String, String>()
        for (f in files) {
            // Le entry del jar caricate con questo loader e questa versione
            // di Minecraft; se nessuna risulta caricata, valgono tutte.
            val loaded = PreLaunchRules.loadedEntries(f.meta, loader, minecraftVersion)
            // This fallback keeps ids and breaks from jars whose entries all fail the loader or
            // version filter.
            val entries = loaded.ifEmpty { f.meta.mods }
            for (e in entries) {
                ids.add(e.id)
                ids.addAll(e.provides)
                // The first breaker seen for an id wins, in file and then entry order.
                for (b in e.breaks) breaks.putIfAbsent(b.id, e.displayName)
            }
            // Anche gli id degli embedded contano come installati.
            for (n in f.meta.nested) {
                ids.add(n.id)
                ids.addAll(n.provides)
            }
        }
        // The file-name test also catches jars whose meta exposes no OptiFine id.
        val optifine = files.any { it.fileName.contains("optifine", ignoreCase = true) } ||
            "optifabric" in ids
        return Installed(ids, breaks, optifine)
    }

    /**
     * Perché una mod va saltata del tutto (null = si mostra): già
     * installata, rotta da una mod presente, o un renderer quando
     * l'utente ne ha già uno.
     */
    fun preSkip(mod: BoostMod, installed: Installed): Pair<SkipReason, String?>? {
        // Installed is checked first, so a mod already present is never reported as a conflict,
        // even if something breaks it.
        if (mod.modIds.any { it in installed.ids }) return SkipReason.INSTALLED to null
        // When several broken ids match, HashMap order decides which breaker is reported.
        installed.breaks.entries.firstOrNull { it.key in mod.modIds }
            ?.let { return SkipReason.CONFLICT to it.value }
        if (mod.renderer) {
            if (installed.optifine) return SkipReason.CONFLICT to "OptiFine"
            // The clash is reported by raw id, not display name. Sodium's own id is already caught
            // by the installed check, so here it can only match a different renderer.
            val clash = installed.ids.firstOrNull { it in RENDERERS }
            if (clash != null) return SkipReason.CONFLICT to clash
        }
        return null
    }

    /** Versione di Sodium (0.x o 0.x.y) estratta dal numero di versione. */
    fun sodiumVersion(versionNumber: String): VersionPredicates.Version? =
        Regex("(?:^|[-+])(0\\.\\d+(?:\\.\\d+)?)").find(versionNumber)
            ?.groupValues?.get(1)
            ?.let { VersionPredicates.parse(it) }

    /** Con Sodium sotto la 0.6 serve Indium se una mod dipende da Indium
     *  o dalla renderer-api di Fabric. */
    fun needsIndium(sodium: VersionPredicates.Version?, files: List<ModFile>): Boolean {
        // With no parsable Sodium version, Indium is never required. Only top-level entries are
        // scanned, unfiltered by loader, and nested ones are not.
        if (sodium == null || sodium.compareTo(VersionPredicates.parse("0.6")!!) >= 0) return false
        return files.any { f ->
            f.meta.mods.any { e ->
                e.depends.any { it.id == "indium" || it.id == "fabric-renderer-api-v1" }
            }
        }
    }

    /** Flag G1 suggeriti per la JVM di gioco. */
    const val JVM_FLAGS =
        "-XX:+UseG1GC -XX:+ParallelRefProcEnabled -XX:MaxGCPauseMillis=200 " +
        "-XX:+UnlockExperimentalVMOptions -XX:+DisableExplicitGC " +
        "-XX:G1NewSizePercent=30 -XX:G1MaxNewSizePercent=40 " +
        "-XX:G1HeapRegionSize=8M -XX:G1ReservePercent=20 " +
        "-XX:G1HeapWastePercent=5 -XX:G1MixedGCCountTarget=4 " +
        "-XX:InitiatingHeapOccupancyPercent=15 -XX:G1MixedGCLiveThresholdPercent=90 " +
        "-XX:G1RSetUpdatingPauseTimePercent=5 -XX:SurvivorRatio=32 " +
        "-XX:+PerfDisableSharedMem -XX:MaxTenuringThreshold=1"

    /** Il consiglio di memoria per questa istanza: i MB suggeriti (null
     *  se già a giusto punto) e l'insieme di JVM flags (null se l'utente
     *  ne ha già di propri — non sovrascriviamo mai i suoi). */
    fun memoryAdvice(
        currentMaxMb: Int,
        modCount: Int,
        physicalMb: Long?,
        hasCustomJvmArgs: Boolean
    ): MemoryAdvice {
        val recommended = recommendedMemoryMb(modCount, physicalMb)
        return MemoryAdvice(
            currentMaxMb = currentMaxMb,
            recommendedMb = recommended.takeIf { it != currentMaxMb },
            physicalMb = physicalMb,
            jvmFlags = JVM_FLAGS.takeIf { !hasCustomJvmArgs },
        )
    }

    /** Memoria MB suggerita dal numero di mods, limitata dalla memoria
     *  fisica del dispositivo. */
    fun recommendedMemoryMb(modCount: Int, physicalMb: Long?): Int {
        val fromModCount = when {
            // Boundaries are exclusive upward: 49 mods gives 4096, 50 gives 6144, 150 gives 8192.
            // A negative count falls into the 4096 branch.
            modCount == 0 -> 2048
            modCount < 50 -> 4096
            modCount < 150 -> 6144
            else -> 8192
        }
        // Metà della memoria fisica, arrotondata per difetto a 512 e mai
        // sotto i 1024 MB.
        return if (physicalMb != null) {
            // Integer division floors to a multiple of 512 before converting to Int: 16000 MB
            // physical gives 16000 / 2 = 8000, then 8000 / 512 = 15, then 15 * 512 = 7680.
            val cap = (physicalMb / 2 / 512 * 512).toInt()
            // The 1024 floor applies to the cap, not to the result. With 1500 MB physical, the cap
            // is 512, raised to 1024, so even 0 mods gets 1024 rather than 2048.
            fromModCount.coerceAtMost(maxOf(cap, 1024))
        } else fromModCount
    }

    // --- Il catalogo ---

    val SODIUM = BoostMod(
        slug = "sodium",
        projectId = "AANobbMI",
        title = "Sodium",
        modIds = setOf("sodium"),
        why = BoostStrings.whySodium,
        renderer = true,
    )
    val EMBEDDIUM = BoostMod(
        slug = "embeddium",
        projectId = "sk9rgfiA",
        title = "Embeddium",
        modIds = setOf("embeddium"),
        why = BoostStrings.whyEmbeddium,
        renderer = true,
    )
    val LITHIUM = BoostMod(
        slug = "lithium",
        projectId = "gvQqBUqZ",
        title = "Lithium",
        modIds = setOf("lithium"),
        why = BoostStrings.whyLithium,
    )
    val FERRITE = BoostMod(
        slug = "ferrite-core",
        projectId = "uXXizFIs",
        title = "FerriteCore",
        modIds = setOf("ferritecore"),
        why = BoostStrings.whyFerrite,
    )
    val MODERNFIX = BoostMod(
        slug = "modernfix",
        projectId = "nmDcB62a",
        title = "ModernFix",
        modIds = setOf("modernfix"),
        why = BoostStrings.whyModernFix,
    )
    val IMMEDIATELYFAST = BoostMod(
        slug = "immediatelyfast",
        projectId = "5ZwdcRci",
        title = "ImmediatelyFast",
        modIds = setOf("immediatelyfast"),
        why = BoostStrings.whyImmediatelyFast,
    )
    val ENTITYCULLING = BoostMod(
        slug = "entityculling",
        projectId = "NNAgCjsB",
        title = "Entity Culling",
        modIds = setOf("entityculling"),
        why = BoostStrings.whyEntityCulling,
    )
    val KRYPTON = BoostMod(
        slug = "krypton",
        projectId = "fQEb0iXm",
        title = "Krypton",
        modIds = setOf("krypton"),
        why = BoostStrings.whyKrypton,
        defaultOn = false,
    )
    /**
     * Indium is not in any catalog list.
     */
    val INDIUM = BoostMod(
        slug = "indium",
        projectId = "Orvt0mRa",
        title = "Indium",
        modIds = setOf("indium"),
        why = BoostStrings.whyIndium,
    )

    /** Id dei renderer (OptiFine e i suoi adattatori compresi): se l'utente
     *  ne ha già uno, i renderer del catalogo vengono saltati. */
    val RENDERERS = setOf(
        "sodium", "embeddium", "rubidium", "magnesium",
        "canvas", "vulkanmod",
        "optifabric", "optiforge", "optifine"
    )
}
