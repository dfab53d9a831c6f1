package com.allavel.launcher.features.aiassist.kb

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.features.aiassist.crash.CrashAnalyzer
import com.allavel.launcher.features.aiassist.crash.CrashFinding
import com.allavel.launcher.features.aiassist.crash.CrashInput
import com.allavel.launcher.features.aiassist.crash.ModEntry
import java.security.MessageDigest

/**
 * Derives a crash fingerprint from data already held:
 *  - the exception class name and up to three distinct "Caused by" class names from the excerpt,
 *  - the finding ids the Crash Doctor produced ([CrashFinding] classes),
 *  - the keys of the mods involved (`mr:`, `cf:` or `id:` form, checked against [KEY]).
 *
 * These are hashed with SHA-256 into the signature id.
 */
object CrashFingerprint {

  /** Version tag of the canonical-string recipe; it is part of the hashed string. */
  const val VERSION = "allavel-crash-v1"

  /** Most mods kept in a fingerprint. */
  const val MAX_MODS = 8

  /** Bound on the installed-mod list size. */
  const val MAX_INSTALLED = 500

  /** Action ids. */
  val ACTIONS = setOf("disable_mod", "update_mod", "remove_duplicate")

  val KEY = Regex("^(?:mr:[A-Za-z0-9]{8}|cf:[1-9][0-9]{0,9}|id:[a-z0-9][a-z0-9_.-]{1,63})$")

  /** Fully-qualified exception class name of the first thrown exception. */
  private val EXCEPTION = Regex("""(?m)^\s*(?:Exception in thread "[^"]*" )?((?:[a-zA-Z_$][\w$]*\.)+[\w$]*(?:Exception|Error|Throwable))\b""")
  private val CAUSE = Regex("""(?m)^\s*Caused by: ((?:[a-zA-Z_$][\w$]*\.)+[\w$]*)""")

  /** Finding class → stable wire id. */
  fun findingId(f: com.allavel.launcher.features.aiassist.crash.CrashFinding): String = when (f) {
    is com.allavel.launcher.features.aiassist.crash.CrashFinding.MissingDependency -> "missing_dependency"
    is com.allavel.launcher.features.aiassist.crash.CrashFinding.MixinFailure -> "mixin_failure"
    is com.allavel.launcher.features.aiassist.crash.CrashFinding.IncompatibleMods -> "incompatible_mods"
    is com.allavel.launcher.features.aiassist.crash.CrashFinding.JavaMismatch -> "java_mismatch"
    is com.allavel.launcher.features.aiassist.crash.CrashFinding.OutOfMemory -> "out_of_memory"
    is com.allavel.launcher.features.aiassist.crash.CrashFinding.DuplicateMods -> "duplicate_mods"
  }

  /**
   * The key of an installed mod, or null when it has no valid identity.
   * A Modrinth-shaped `projectId` gives `mr:<id>`; otherwise the lower-cased
   * `modId` gives `id:<id>` when it matches [KEY].
   */
  fun keyOf(m: ModEntry): String? {
    // A projectId of the wrong shape falls through to modId instead of returning null.
    m.projectId?.takeIf { it.matches(Regex("^[A-Za-z0-9]{8}$")) }
      ?.let { return "mr:$it" }
    // Lower-casing happens before the check, so "Sodium" gives "id:sodium". A one-character modId
    // fails KEY, which needs 2 to 64 characters.
    return m.modId?.lowercase()?.let { "id:$it" }?.takeIf { it.matches(KEY) }
  }

  /**
   * Key of an on-disk content file. Modrinth projectId → `mr:<id>`;
   * CurseForge projectId → `cf:<id>`; else null.
   */
  fun keyOf(f: com.allavel.launcher.content.ContentFile): String? {
    f.ref(ContentProvider.MODRINTH)?.projectId?.let { val k = "mr:$it"; if (k.matches(KEY)) return k }
    // Only reached when there is no valid Modrinth key. KEY rejects leading zeros and ids longer
    // than ten digits.
    f.ref(ContentProvider.CURSEFORGE)?.projectId?.let { val k = "cf:$it"; if (k.matches(KEY)) return k }
    return null
  }

  /** The mods the Crash Doctor's findings point at, after [extra], capped at [MAX_MODS]. */
  fun involved(input: CrashInput, extra: List<ModEntry> = emptyList()): List<ModEntry> {
    val out = LinkedHashMap<String, ModEntry>() // keyed, so the set stays de-duplicated
    fun add(m: ModEntry?) {
      // De-duplication uses m.ref rather than the fingerprint key, and a repeated ref uses no
      // slot. Once eight entries are held, further mods are dropped.
      if (m != null && out.size < MAX_MODS) out.putIfAbsent(m.ref, m)
    }
    // Extra mods go first so they survive the cap.
    extra.forEach { m -> add(m) }
    for (f in input.findings) when (f) {
      is com.allavel.launcher.features.aiassist.crash.CrashFinding.MissingDependency ->
        add(listOfNotNull(f.requiredById, f.requiredBy).firstNotNullOfOrNull { CrashAnalyzer.match(it, input.mods) })
      is com.allavel.launcher.features.aiassist.crash.CrashFinding.MixinFailure -> add(f.entry)
      is com.allavel.launcher.features.aiassist.crash.CrashFinding.IncompatibleMods -> f.entries.forEach { add(it) }
      is com.allavel.launcher.features.aiassist.crash.CrashFinding.DuplicateMods -> f.files.forEach { add(it) }
      is com.allavel.launcher.features.aiassist.crash.CrashFinding.JavaMismatch,
      is com.allavel.launcher.features.aiassist.crash.CrashFinding.OutOfMemory -> Unit
    }
    return out.values.toList()
  }

  /**
   * Builds the fingerprint, or null when no mod key can be derived. The canonical
   * string is deterministic (version line, sorted sets, newline-joined) and hashed
   * with SHA-256.
   */
  fun of(input: CrashInput, extra: List<ModEntry> = emptyList()): Fingerprint? {
    // The cap applies before keyOf, so mods without a valid key still use slots and fewer than
    // MAX_MODS keys can result. Sorting keeps the hash independent of finding order.
    val mods = involved(input, extra).mapNotNull { keyOf(it) }.distinct().sorted()
    // A crash with only JavaMismatch or OutOfMemory findings and no extra mods yields null.
    if (mods.isEmpty()) return null // no mod keys, no fingerprint
    val findings = input.findings.map { findingId(it) }.distinct().sorted()
    // When no exception matches, the line is empty but still present, so later fields keep their
    // positions.
    val exception = EXCEPTION.find(input.excerpt)?.groupValues?.get(1).orEmpty()
    // Causes stay in excerpt order, not sorted: the first three distinct names are kept.
    val causes = CAUSE.findAll(input.excerpt).map { it.groupValues[1] }.distinct().take(3).toList()
    val canonical = listOf(
      VERSION,
      exception,
      causes.joinToString(","),
      findings.joinToString(","),
      mods.joinToString(","),
    ).joinToString("\n")
    val sha = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits (for example, -1 gives "ff"), giving a
    // 64-character id.
    val id = sha.joinToString("") { "%02x".format(it) }
    return Fingerprint(
      signature = id,
      minecraftVersion = input.instance.minecraftVersion,
      loader = input.instance.loader.id,
      findings = findings,
      mods = mods,
    )
  }

}
