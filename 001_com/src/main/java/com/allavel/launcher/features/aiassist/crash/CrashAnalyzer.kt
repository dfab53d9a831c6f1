/*
 * Turns a game crash log plus the list of installed mods into findings and one-click fixes, using
 * regular expressions and no platform calls. analyze scans the log in a fixed order: missing
 * dependencies, mixin failures, incompatible groups, Java mismatch, out of memory, then duplicates
 * found among the installed mods. match links the names seen in the log to ModEntry objects. fixes
 * turns findings into deduplicated actions and uses match and newest to do it. excerpt is
 * separate: it shrinks the log to head, keyword and tail lines for the AI prompt.
 */
package com.allavel.launcher.features.aiassist.crash

import java.math.BigInteger

/**
 * Pure be-fund-logische Crash-Analyse (kein Android/Log-Zugriff → Unit-testbar).
 *
 * Extrahiert die konkreten Ursachen (fehlende Deps, Mixin-Fails, Java/Memory/
 * Duplikate/Inkompatibilitäten) und mappt Dep-Namen per [match] auf lokal installierte
 * [ModEntry]. [excerpt] verdichtet das Log auf die relevanten Zeilen.
 */
object CrashAnalyzer {

    /** IDs, die KEINE installierbaren Mods sind (Loader, Spiel, Laufzeit). */
    private val notInstallable = setOf(
        "minecraft", "java", "fabricloader", "fabric-loader", "forge", "neoforge",
        "quilt_loader", "quilt-loader", "fml", "javafml", "lowcodefml",
    )

    /** Dep-/Mod-ID → bekannter Slug, wo ID ≠ Slug. */
    private val slugAliases = mapOf(
        "fabric" to "fabric-api", "fabric_api" to "fabric-api",
        "cloth_config" to "cloth-config", "cloth-config2" to "cloth-config",
        "architectury" to "architectury-api",
        "geckolib3" to "geckolib",
        "yet_another_config_lib_v3" to "yacl", "yet-another-config-lib" to "yacl",
        "kotlinforforge" to "kotlin-for-forge",
        "fabric_language_kotlin" to "fabric-language-kotlin",
        "qsl" to "qsl", "quilted_fabric_api" to "qsl",
    )

    /**
     * Mod-ID capture group shared by the patterns below: 2 to 64 letters, digits, underscores,
     * dots or hyphens.
     */
    private const val MOD_ID = "([A-Za-z0-9_.\\-]{2,64})"
    private val fabricMissing = Regex(
        "requires .*?(?:of|mod)\\s+'?[^'(\\n]*'?\\s*\\($MOD_ID\\)[^\\n]*?" +
            "(?:which is missing|is missing|but only the wrong version|but it is missing)"
    )
    private val fabricMissingPlain =
        Regex("requires (?:any version|version [^ ]+(?: or later)?) of (?:mod )?'?$MOD_ID'?,? which is missing")
    private val fabricRequester = Regex("Mod '([^']+)' \\(([^)]+)\\)")
    private val modWithId = Regex("(?i)mod '([^']+)' \\(([^)]+)\\)")
    private val fabricVersion = Regex("requires (version [^ ]+(?: or later)?|any version)")
    private val forgeMissing =
        Regex("Mod ID: '$MOD_ID', Requested by: '([^']+)', Expected range: '([^']*)'")
    private val neoMissing =
        Regex("Mod $MOD_ID requires $MOD_ID ([^\\n]*?)\\s*$", RegexOption.MULTILINE)
    private val requiresMod = Regex("requires mod $MOD_ID", RegexOption.IGNORE_CASE)
    private val mixinFromMod = Regex("from mod $MOD_ID")
    private val mixinApplyFor = Regex("Mixin apply for mod $MOD_ID failed", RegexOption.IGNORE_CASE)
    private val mixinConfig = Regex("([A-Za-z0-9_\\-]+)(?:\\.client)?\\.mixins?\\.json")
    private val jarName = Regex("([A-Za-z0-9_.+\\-]+\\.jar)")
    private val classVersion = Regex("class file version (\\d+)(?:\\.\\d+)?")
    private val recognizesUpTo = Regex("only recognizes class file versions up to (\\d+)(?:\\.\\d+)?")
    private val requiresJava = Regex("(?:requires|needs) Java (\\d{1,2})\\b", RegexOption.IGNORE_CASE)
    private val javaVersionLine = Regex("Java Version: (\\d+)(?:\\.(\\d+))?")
    private val oom = Regex("java\\.lang\\.OutOfMemoryError(?::\\s*([^\\n]+))?")
    private val duplicateText =
        Regex("(?i)duplicate ?mods?|DuplicateModsFoundException|provided by multiple|found more than one")

    /** Gültiger Slug. */
    val SLUG = Regex("^[a-z0-9][a-z0-9_.\\-]{1,63}$")

    /** Zeilen, die für die KI "nach Drama riechen" (für [excerpt]). */
    private val keyLine = Regex(
        "(?i)exception|error|caused by|mixin|requires|incompatible|duplicate|missing|java version|outofmemory|description:|at [a-z]"
    )

    /** Analysiert den Log gegen die installierten Mods. Reihenfolge: Missing-Dep → Mixin →
     *  Incompatible → Java → OOM → Duplikat. */
    fun analyze(text: String, mods: List<ModEntry>): List<CrashFinding> {
        val out = mutableListOf<CrashFinding>()
        val lines = text.lines()

        // 1) Fehlende Dependencies (Fabric / Forge/NeoForge).
        val missing = LinkedHashMap<String, CrashFinding.MissingDependency>()
        for (line in lines) {
            // Cheap pre-filter. Every dependency pattern below needs either "requires" (any case)
            // or the Forge "Mod ID:" prefix, so other lines are skipped before any regex runs.
            if (!line.contains("requires", true) && !line.contains("Mod ID:")) continue
            // One line may match several patterns. addMissing keys by the lowercased ID and keeps
            // only the first entry, so the earlier pattern's requester and version hint win.
            fabricMissing.find(line)?.let { m ->
                val req = fabricRequester.find(line)
                addMissing(missing, m.groupValues[1], req?.groupValues?.get(1),
                    fabricVersion.find(line)?.groupValues?.get(1), req?.groupValues?.get(2))
            }
            fabricMissingPlain.find(line)?.let { m ->
                val req = fabricRequester.find(line)
                addMissing(missing, m.groupValues[1], req?.groupValues?.get(1),
                    fabricVersion.find(line)?.groupValues?.get(1), req?.groupValues?.get(2))
            }
            forgeMissing.find(line)?.let { m ->
                addMissing(missing, m.groupValues[1], m.groupValues[2],
                    m.groupValues[3].ifBlank { null }, m.groupValues[2])
            }
            requiresMod.find(line)?.let { m ->
                val req = fabricRequester.find(line)
                addMissing(missing, m.groupValues[1], req?.groupValues?.get(1), null, req?.groupValues?.get(2))
            }
        }
        // Forge/NeoForge getrennte Textform: "Mod X requires ID VERSIONSPEC" plus "ID is not installed".
        for (m in neoMissing.findAll(text)) {
            val missingId = m.groupValues[2]
            if (text.contains("$missingId is not installed") || text.contains("Currently, $missingId is not installed")) {
                addMissing(missing, missingId, m.groupValues[1], m.groupValues[3].ifBlank { null }, m.groupValues[1])
            }
        }
        out.addAll(missing.values)

        // 2) Mixin-Fehler → anfassbare Mod(s).
        val mixMods = LinkedHashSet<String>()
        for (line in lines) {
            if (!line.contains("mixin", true)) continue
            if (!(line.contains("fail", true) || line.contains("error", true) || line.contains("exception", true))) continue
            mixinApplyFor.find(line)?.let { mixMods.add(it.groupValues[1]) }
            mixinFromMod.findAll(line).forEach { mixMods.add(it.groupValues[1]) }
            // mixMods builds up across lines, so the mixin-config and jar-name fallback applies
            // only until the first mod ID is found. After that, later lines add only explicit "mod
            // X" names.
            if (mixMods.isEmpty()) {
                mixinConfig.find(line)?.let { mixMods.add(it.groupValues[1]) }
                jarName.find(line)?.let { mixMods.add(it.groupValues[1]) }
            }
        }
        // Trailing punctuation is trimmed first, so "sodium." and "sodium" collapse to one entry
        // in the case-insensitive distinct step. At most 5 mixin findings are emitted.
        mixMods.map { it.trimEnd('.', ':', ',') }
            .filter { it.lowercase() !in notInstallable && it.lowercase() != "minecraft" }
            .distinctBy { it.lowercase() }
            .take(5)
            .forEach { out.add(CrashFinding.MixinFailure(it, match(it, mods))) }

        // 3) Inkompatible Mod-Gruppe.
        if (text.contains("Incompatible mods found", true) || text.contains("Incompatible mod set", true)) {
            val ids = LinkedHashSet<String>()
            // The parenthesised ID after "mod 'Name'" is preferred. Only lines without such a pair
            // fall back to every single-quoted token, which may be a display name that match
            // resolves later.
            lines.filter { it.contains("incompatible", true) || it.contains("conflicts with", true) || it.contains("breaks", true) }
                .forEach { line ->
                    val withId = modWithId.findAll(line).map { it.groupValues[2] }.toList()
                    if (withId.isNotEmpty()) ids.addAll(withId)
                    else Regex("'([^']+)'").findAll(line).forEach { ids.add(it.groupValues[1]) }
                }
            // IDs are capped at 6. The entries list holds only the IDs that resolve to installed
            // mods, deduplicated by ref, so it can be shorter than idList.
            val idList = ids.filter { it.lowercase() !in notInstallable }.distinctBy { it.lowercase() }.take(6)
            out.add(CrashFinding.IncompatibleMods(idList, idList.mapNotNull { match(it, mods) }.distinctBy { it.ref }))
        }

        // 4) Java-Inkompatibilität.
        if (text.contains("UnsupportedClassVersionError") || recognizesUpTo.containsMatchIn(text)) {
            // Class file versions map to Java releases by subtracting 44, e.g. "class file version
            // 61.0" gives 17. Likewise "up to 52" gives a running Java of 8.
            val required = classVersion.find(text)?.groupValues?.get(1)?.toIntOrNull()?.minus(44)
            val running = recognizesUpTo.find(text)?.groupValues?.get(1)?.toIntOrNull()?.minus(44)
                ?: runningJava(text)
            out.add(CrashFinding.JavaMismatch(required, running))
        } else requiresJava.find(text)?.let { m ->
            if (text.contains("Java") && (text.contains("incompatible", true) || text.contains("unsupported", true))) {
                out.add(CrashFinding.JavaMismatch(m.groupValues[1].toIntOrNull(), runningJava(text)))
            }
        }

        // 5) Out of Memory.
        oom.find(text)?.let { out.add(CrashFinding.OutOfMemory(it.groupValues[1].trim().ifBlank { null })) }

        // 6) Duplikate (gruppiert nach modId).
        val hasDupText = duplicateText.containsMatchIn(text)
        // Duplicates come from the installed list, not the log. hasDupText only records whether
        // the log corroborates them. Disabled mods and mods without a modId are ignored, and
        // "Sodium" and "sodium" fall into one group.
        mods.filter { it.enabled && !it.modId.isNullOrBlank() }
            .groupBy { it.modId!!.lowercase() }
            .filterValues { it.size > 1 }
            .forEach { (id, files) -> out.add(CrashFinding.DuplicateMods(files.first().modId ?: id, files, hasDupText)) }

        return out
    }

    /** Deterministischer Fix-Katalog aus den Findings. */
    fun fixes(findings: List<CrashFinding>, mods: List<ModEntry>): List<FixAction> {
        // Keyed by FixAction.key with putIfAbsent, so an action produced by several findings
        // appears once, in the order it was first produced.
        val out = LinkedHashMap<String, FixAction>()
        fun add(f: FixAction) { out.putIfAbsent(f.key, f) }
        for (f in findings) when (f) {
            is CrashFinding.MissingDependency -> match(f.dependency, mods)?.let { if (it.projectId != null) add(FixAction.UpdateMod(it)) }
            is CrashFinding.MixinFailure -> f.entry?.let { e ->
                if (e.projectId != null) add(FixAction.UpdateMod(e))
                // A mixin finding can yield both an update (when a projectId exists) and a disable
                // (when currently enabled).
                if (e.enabled) add(FixAction.DisableMod(e))
            }
            is CrashFinding.IncompatibleMods -> f.entries.filter { it.enabled }.forEach { add(FixAction.DisableMod(it)) }
            is CrashFinding.DuplicateMods -> { val keep = newest(f.files); f.files.filter { it.ref != keep.ref }.forEach { add(FixAction.RemoveDuplicate(it, keep)) } }
            is CrashFinding.JavaMismatch, is CrashFinding.OutOfMemory -> Unit // keine 1-Klick-Fixes
        }
        return out.values.toList()
    }

    /**
     * Mappt einen genannten Namen (Dep-ID, Anzeigename oder jar-Name) auf eine
     * installierte Mod. Exakte modId/Slug → jar-Name → Namens-Token → Alias.
     */
    fun match(name: String, mods: List<ModEntry>): ModEntry? {
        // Lookups go from strict to loose: modId or slug, then the exact jar file name, then the
        // names collection, then a known alias. The first hit wins, and blank input returns null.
        val n = name.lowercase().trim()
        if (n.isEmpty()) return null
        mods.firstOrNull { it.modId?.lowercase() == n || it.slug?.lowercase() == n }?.let { return it }
        mods.firstOrNull { it.fileName.lowercase() == n }?.let { return it }
        mods.firstOrNull { n in it.names }?.let { return it }
        slugAliases[n]?.let { alias -> mods.firstOrNull { it.slug?.lowercase() == alias || it.modId?.lowercase() == alias }?.let { return it } }
        return null
    }

    /** modId→Slug: bekannter Alias, sonst die ID (falls sie ein gültiger Slug ist).
     *  Null bei keinem passenden Slug (z. B. Loader-IDs). */
    fun slugFor(modId: String): String? {
        val id = modId.lowercase().trim()
        // SLUG needs at least two characters and a lowercase alphanumeric start. "fabricloader"
        // and single letters return null, "cloth_config" maps via the alias to "cloth-config", and
        // "my_mod" becomes "my-mod".
        if (id in notInstallable || !SLUG.matches(id)) return null
        return slugAliases[id] ?: id.replace('_', '-')
    }

    /** Neueste Version entscheiden (natürliche Versions-Ordnung; Fallback: jar-Name). */
    fun newest(files: List<ModEntry>): ModEntry =
        files.maxWithOrNull { a, b -> naturalCompare(a.version ?: a.fileName, b.version ?: b.fileName) } ?: files.first()

    private fun runningJava(text: String): Int? {
        val m = javaVersionLine.find(text) ?: return null
        val major = m.groupValues[1].toIntOrNull() ?: return null
        // Legacy "1.x" numbering takes the minor part, so "Java Version: 1.8" gives 8, while
        // "17.0.2" gives 17.
        return if (major == 1) m.groupValues[2].toIntOrNull() else major // 1.8 → 8
    }

    private fun naturalCompare(a: String, b: String): Int {
        // Splits into alternating digit and non-digit runs, e.g. "1.20.1" becomes [1, ., 20, .,
        // 1].
        val pa = Regex("\\d+|\\D+").findAll(a).map { it.value }.toList()
        val pb = Regex("\\d+|\\D+").findAll(b).map { it.value }.toList()
        for (i in 0 until minOf(pa.size, pb.size)) {
            val (x, y) = pa[i] to pb[i]
            // Digit runs compare numerically as BigInteger, which avoids overflow and ranks "1.10"
            // above "1.9". Any other pair compares as case-sensitive strings.
            val c = if (x.first().isDigit() && y.first().isDigit()) {
                (x.toBigIntegerOrNull() ?: BigInteger.ZERO).compareTo(y.toBigIntegerOrNull() ?: BigInteger.ZERO)
            } else x.compareTo(y)
            if (c != 0) return c
        }
        // When all shared runs are equal, the one with more runs is larger, so "1.20.1" beats
        // "1.20".
        return pa.size.compareTo(pb.size)
    }

    /**
     * Filtert das Log auf die relevanten Zeilen: die ersten 80 Zeilen, bis zu 160
     * Stichwort-Zeilen (je mit zwei Folgezeilen) und die letzten 60 Zeilen. Lücken werden
     * mit "…" markiert, jede Zeile auf 500 Zeichen und das Ergebnis auf [maxChars] gekürzt.
     */
    fun excerpt(text: String, maxChars: Int = 16_000): String {
        val lines = text.lines()
        // A sorted set, so overlapping head, keyword-context and tail ranges are each emitted once
        // and in log order.
        val keep = sortedSetOf<Int>()
        for (i in 0 until minOf(80, lines.size)) keep.add(i)              // ← Kopf: finale Exception + Header
        var keyCount = 0
        for ((i, l) in lines.withIndex()) {
            if (keyCount >= 160) break
            // Stack-frame lines starting with "at " are not counted even though keyLine matches
            // them. The 160-line budget therefore goes to messages rather than traces, though
            // frames can still enter as context.
            if (keyLine.containsMatchIn(l) && !l.trimStart().startsWith("at ")) {
                keyCount++
                for (k in i..minOf(i + 2, lines.lastIndex)) keep.add(k)   // + je 3 Zeilen Kontext
            }
        }
        for (i in maxOf(0, lines.size - 60) until lines.size) keep.add(i) // ← Schwanz

        val sorted = keep.toList()
        val sb = StringBuilder()
        var last = -1
        for (i in sorted) {
            // A gap in the kept indices, e.g. 79 followed by 120, is marked with a single "…"
            // line.
            if (last >= 0 && i > last + 1) sb.append("…\n")
            sb.append(lines[i].take(500)).append('\n')
            last = i
            // Stops once the buffer passes maxChars. The take below then cuts to the exact limit,
            // and trimEnd drops the trailing newline.
            if (sb.length > maxChars) break
        }
        return sb.toString().take(maxChars).trimEnd()
    }

    private fun addMissing(
        missing: LinkedHashMap<String, CrashFinding.MissingDependency>,
        dep: String, by: String?, hint: String?, byId: String? = null,
    ) {
        // Strips surrounding quotes and lowercases, so "'Sodium'" and "sodium" share one key.
        // Loader and runtime IDs are dropped here rather than by each caller.
        val id = dep.trim().trim('\'', '"').lowercase()
        if (id.isEmpty() || id in notInstallable) return
        missing.putIfAbsent(id, CrashFinding.MissingDependency(id, by, hint, byId?.trim()?.lowercase()))
    }
}
