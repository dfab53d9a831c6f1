package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.core.net.UrlRules
import com.allavel.launcher.core.storage.InstanceFiles
import com.allavel.launcher.features.modpacks.install.PackPaths
import com.allavel.launcher.features.modpacks.share.ShareCodeLink

/**
 * Rules for shared instances: which game files a share carries, how a
 * manifest is validated, how two versions differ and how a sync is
 * planned against the files on disk.
 */
object SharedRules {
    // --- Categories -------------------------------------------------

    const val MODS = "mods"
    const val RESOURCE_PACKS = "resourcepacks"
    const val SHADER_PACKS = "shaderpacks"
    const val CONFIG = "config"
    const val OPTIONS = "options"
    const val SERVERS = "servers"
    const val OTHER = "other" // whitelisted folders (kubejs, scripts, ...)
    val CATEGORIES =
        listOf(MODS, RESOURCE_PACKS, SHADER_PACKS, CONFIG, OPTIONS, SERVERS, OTHER)

    /** Default checks when creating an instance. `other` and `options`
     *  stay opt-in. */
    val DEFAULT_CATEGORIES = listOf(MODS, RESOURCE_PACKS, SHADER_PACKS, CONFIG)

    /** One optional top folder as its own selectable category. */
    const val FOLDER = "folder"

    // --- Never shared -----------------------------------------------

    /** World, personal, regenerable and secret folders, plus
     *  `mods.disabled`: never shared. */
    val NEVER_DIRS: Set<String> =
        InstanceFiles.WORLD_DIRS + InstanceFiles.PERSONAL_DIRS +
            InstanceFiles.REGENERABLE_DIRS + InstanceFiles.SECRET_DIRS +
            "mods.disabled"

    /** Top folders shared under the `other` category. NEVER_DIRS is
     *  checked first, so blocked wins. */
    val OTHER_DIRS: Set<String> = setOf(
        "kubejs", "scripts", "global_packs", "globalpacks", "openloader",
        "paxi", "resources", "datapacks", "patchouli_books", "fancymenu",
    )

    /** Allowed syntax of a raw top path segment. */
    private val TOP_SEGMENT = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,63}$")

    fun isSecretPath(path: String): Boolean = InstanceFiles.isSecretPath(path)

    /** A top-level folder that may be offered as its own category.
     *  Same gates as [categoryOf]'s folder branch. */
    fun isOptionalFolder(name: String): Boolean {
        // The syntax check uses the name as given; the other checks use its lowercase form.
        val first = name.lowercase()
        return TOP_SEGMENT.matches(name) && first !in NEVER_DIRS &&
            first !in OTHER_DIRS && !first.startsWith(".") &&
            first !in setOf("mods", "resourcepacks", "shaderpacks",
                            "config", "defaultconfigs") &&
            !isSecretPath("x/$first")
    }

    // --- Download hosts ---------------------------------------------

    /** Hosts that file downloads of a share may point to. */
    val DOWNLOAD_HOSTS = setOf(
        "cdn.modrinth.com", "github.com", "raw.githubusercontent.com",
        "gitlab.com", "edge.forgecdn.net", "mediafilez.forgecdn.net")

    // Limits of a shared manifest.
    const val MAX_UPLOAD_BYTES = 50L * 1024 * 1024
    const val MAX_FILES = 5000
    const val MAX_FOLDERS = 20

    // Game files with special handling in sync: options.txt keeps the
    // local key bindings.
    const val OPTIONS_FILE = "options.txt"
    const val SERVERS_FILE = "servers.dat"

    // --- Manifest validation ----------------------------------------

    private val HEX40 = Regex("^[0-9a-f]{40}$")
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    private val HEX128 = Regex("^[0-9a-f]{128}$")
    private val PROJECT = Regex("^(MODRINTH|CURSEFORGE):[A-Za-z0-9]{1,32}$")
    /**
     * Version ids may contain spaces and plus signs, up to 48 characters.
     */
    private val VERSION_ID = Regex("^[0-9A-Za-z][0-9A-Za-z._ +-]{0,47}$")
    val LOADERS = setOf("vanilla", "fabric", "quilt", "forge", "neoforge")

    /**
     * Problems found in this manifest. The file checks stop once 20
     * problems have been collected.
     */
    fun problems(
        m: SharedManifest,
        urlAllowed: (String) -> Boolean = ::isAllowedUrl,
    ): List<String> {
        val out = mutableListOf<String>()
        // Only manifest format 1 is accepted.
        if (m.format != 1) out += "format ${m.format}"
        if (!VERSION_ID.matches(m.minecraft)) out += "minecraft version"
        // Messages truncate untrusted text: loader names to 20 characters, paths to 80.
        if (m.loader !in LOADERS) out += "loader ${m.loader.take(20)}"
        if (m.loaderVersion != null && !VERSION_ID.matches(m.loaderVersion)) out += "loader version"
        if (m.files.size > MAX_FILES) out += "too many files"
        if (m.folders.size > MAX_FOLDERS ||
            m.folders.any { !isOptionalFolder(it) || it != it.lowercase() }
        ) out += "folders"
        val seen = HashSet<String>()
        var uploadable = 0L
        for (f in m.files) {
            val path = PackPaths.key(f.path)
            val category = categoryOf(f.path, m.folders)
            // One file yields at most one of the path, category and duplicate problems; the hash,
            // size, project and URL checks below still run for it.
            if (path == null || category == null || f.path.endsWith("/") ||
                isSecretPath(f.path)
            ) {
                out += "path ${f.path.take(80)}"
            } else if (category != FOLDER && category !in m.categories) {
                out += "category of ${f.path.take(80)}"
            } else if (!seen.add(path)) {
                out += "duplicate ${f.path.take(80)}"
            }
            if (!HEX40.matches(f.sha1) || !HEX128.matches(f.sha512)) out += "hashes of ${f.path.take(80)}"
            if (f.size < 0L) out += "size of ${f.path.take(80)}"
            f.project?.takeIf { !PROJECT.matches(it) }?.let { out += "project of ${f.path.take(80)}" }
            if (f.url != null) {
                if (!urlAllowed(f.url)) out += "host of ${f.path.take(80)}"
            } else {
                if (f.sha256 == null || !HEX64.matches(f.sha256)) out += "sha256 of ${f.path.take(80)}"
                uploadable += f.size
            }
            // The cap is checked only after a file's checks, so one file can push the list past
            // 20, and the uploads check below can still add one more. Header problems count toward
            // the cap too.
            if (out.size >= 20) break
        }
        // Only files without a URL count toward the upload total; the limit is 2 * 50 MiB =
        // 104857600 bytes, summed over the files scanned before any early stop.
        if (uploadable > 2L * MAX_UPLOAD_BYTES) out += "uploads too large"
        return out
    }

    // --- Path classification ----------------------------------------

    /** Whether the path is a jar, enabled or disabled, directly in
     *  `mods/`. */
    fun isMod(path: String): Boolean =
        path.startsWith("mods/") && path.count { it == '/' } == 1 &&
            (path.endsWith(".jar") || path.endsWith(".jar.disabled"))

    /**
     * The share category of [path], or null if it is not shared.
     * [folders] are the optional top folders the manifest includes.
     */
    fun categoryOf(
        path: String,
        folders: Collection<String> = emptySet(),
    ): String? {
        val canonical = PackPaths.key(path)
            ?: return null
        val top = path.substringBefore('/') // the raw top segment must be plain
        // The raw first segment is tested, not the canonical one, so a top segment that only
        // becomes plain after canonicalisation is still rejected.
        if (!TOP_SEGMENT.matches(top)) return null
        val head = canonical.substringBefore('/')
        // A root-level file is shared only as options.txt or servers.dat; every other root file
        // has no category.
        if ('/' !in canonical) {
            return when (head) {
                OPTIONS_FILE -> OPTIONS
                SERVERS_FILE -> SERVERS
                else -> null
            }
        }
        val category = when (head) {
            MODS -> MODS
            RESOURCE_PACKS -> RESOURCE_PACKS
            SHADER_PACKS -> SHADER_PACKS
            CONFIG, "defaultconfigs" -> CONFIG
            else -> when {
                // hidden and blocked folders are never shared
                head.startsWith(".") || head in NEVER_DIRS -> null
                head in OTHER_DIRS -> OTHER
                // An optional folder only if the manifest includes it
                // and it passes the eligibility gate.
                folders.any { it.lowercase() == head } && isOptionalFolder(head) -> FOLDER
                else -> null
            }
        }
        return category
    }

    /** Is this path shareable at all? */
    fun isShareablePath(path: String, folders: Collection<String> = emptySet()): Boolean =
        !path.endsWith("/") && categoryOf(path, folders) != null &&
            !isSecretPath(path)

    /** An https URL on one of [DOWNLOAD_HOSTS], at most 2048
     *  characters long. */
    fun isAllowedUrl(url: String): Boolean =
        url.length <= 2048 &&
        UrlRules.isHttpsOnHosts(url) { it in DOWNLOAD_HOSTS }

    // --- Links -------------------------------------------------------

    /** Extracts an instance code from a pasted share link or bare
     *  code, or null. */
    fun parseCode(input: String): String? =
        ShareCodeLink.INSTANCE.parse(input)

    /** The https URL the API gave, or else the default share page of
     *  the code. */
    fun webUrl(code: String, apiUrl: String? = null): String =
        apiUrl?.takeIf { it.startsWith("https://") }
            ?: "https://instances.example/i/$code"

    /** Whether the input is an instance share link. */
    fun isInstanceLink(input: String): Boolean =
        ShareCodeLink.INSTANCE.isLink(input)

    /** Minecraft version, loader (unless vanilla) and loader version,
     *  separated by spaces. */
    fun gameLabel(m: SharedManifest): String = listOfNotNull(
        m.minecraft,
        m.loader.takeIf { it != "vanilla" },
        m.loaderVersion,
    ).joinToString(" ")

    /** Changes from [from] to [to]. A removed and an added file of the
     *  same project count as an update. */
    fun diff(from: SharedManifest?, to: SharedManifest): Diff {
        // associateBy keeps the last file per key, so an enabled and a disabled copy collapse into
        // one entry.
        val old = from?.files?.associateBy { itemKey(it.path) } ?: emptyMap()
        val now = to.files.associateBy { itemKey(it.path) }
        val added = now.filterKeys { it !in old }.values.toMutableList()
        val removed = old.filterKeys { it !in now }.values.toMutableList()
        // Only keys present in both versions with a different sha1 count here; enabled and
        // disabled copies share one key, so toggling alone is no update.
        val updated = now.filter { (k, file) -> old[k]?.sha1 != null && old[k]?.sha1 != file.sha1 }
            .map { (k, file) -> old.getValue(k) to file }.toMutableList()
        // Iterates over a copy because added is changed inside the loop; each removed file pairs
        // with at most one added file, the first of the same project.
        for (a in ArrayList(added)) {
            val project = a.project ?: continue
            val r = removed.firstOrNull { it.project == project } ?: continue
            removed.remove(r); added.remove(a); updated.add(r to a)
        }
        return Diff(
            added.sortedBy { it.path }, removed.sortedBy { it.path },
            updated.sortedBy { it.second.path },
            game = if (from != null && gameLabel(from) != gameLabel(to))
                gameLabel(from) to gameLabel(to) else null,
            alsoManages = if (from != null)
                (managedScope(to) - managedScope(from)).sorted() else emptyList(),
        )
    }

    data class Diff(
        val added: List<SharedFile>, val removed: List<SharedFile>,
        val updated: List<Pair<SharedFile, SharedFile>>,
        val game: Pair<String, String>?,
        // Managed paths this version adds over the previous one.
        val alsoManages: List<String> = emptyList(),
    ) {
        val isEmpty get() = added.isEmpty() && removed.isEmpty() &&
            updated.isEmpty() && game == null && alsoManages.isEmpty()
    }

    /**
     * Case-insensitive item key: the canonical path without a
     * `.disabled` suffix, so enabled and disabled copies are one item.
     */
    fun itemKey(path: String): String =
        (PackPaths.key(path) ?: path.lowercase())
            .removeSuffix(".disabled")

    // --- Sync planning ----------------------------------------------

    /**
     * Top-level folders a manifest manages: the folders of its
     * categories, the top folders of its `other` files and its
     * eligible optional folders.
     */
    fun managedDirs(m: SharedManifest): Set<String> =
        managedDirs(m.categories, m.files, m.folders)

    fun managedDirs(
        categories: Collection<String>,
        files: Collection<SharedFile>,
        folders: Collection<String> = emptyList(),
    ): Set<String> = buildSet {
        if (MODS in categories) add("mods")
        if (RESOURCE_PACKS in categories) add("resourcepacks")
        if (SHADER_PACKS in categories) add("shaderpacks")
        if (CONFIG in categories) {
            add(CONFIG)
            // defaultconfigs/ belongs to the config category
            add("defaultconfigs")
        }
        // top folders of the manifest's `other` files
        if (OTHER in categories) addAll(files.mapNotNull {
            // categoryOf is called without folders, so only files of whitelisted folders
            // contribute here.
            if (categoryOf(it.path) == OTHER)
                it.path.substringBefore('/').lowercase() else null
        })
        // optional folders that pass the eligibility gate
        addAll(folders.map { it.lowercase() }.filter { isOptionalFolder(it) })
    }

    /**
     * Managed folders with a trailing slash, plus `options.txt` and
     * `servers.dat` when their categories are shared.
     */
    fun managedScope(m: SharedManifest): Set<String> =
        managedDirs(m).map { "$it/" }.toSet() +
            listOfNotNull(
                OPTIONS_FILE.takeIf { OPTIONS in m.categories },
                SERVERS_FILE.takeIf { SERVERS in m.categories },
            )

    /** A game file found on disk, with its sha1 and size. */
    data class DiskFile(val path: String, val sha1: String, val size: Long)

    /**
     * Local differences from the synced manifest: untracked files,
     * split by whether the synced version managed their top folder,
     * and synced files that were modified or are missing.
     */
    fun localChanges(
        synced: SharedManifest?, disk: List<DiskFile>, target: SharedManifest? = null,
    ): LocalChanges {
        // options.txt is merged line by line, so it is never a change.
        val optionalPredecessor =
            synced?.files?.filterNot { it.path == OPTIONS_FILE }.orEmpty()
        val byKey = disk.associateBy { itemKey(it.path) }
        // Items known from the synced version or the target.
        val predecessorKeys =
            optionalPredecessor.mapTo(HashSet()) { itemKey(it.path) }
        // Target files count as known so files the new version brings are not reported as
        // untracked.
        val known = predecessorKeys + (target?.files.orEmpty())
            .map { itemKey(it.path) }
        val modified = optionalPredecessor.filter {
            // When several disk files share an item key, the last one in disk order is compared.
            byKey[itemKey(it.path)]?.sha1.let { s -> s != null && s != it.sha1 } }
        val missing = optionalPredecessor.filterNot {
            itemKey(it.path) in byKey.keys }
        val unknown = disk.filter { itemKey(it.path) !in known &&
            it.path != OPTIONS_FILE && it.path != SERVERS_FILE }
        val previously = synced?.let { managedDirs(it) } ?: emptySet()
        // Untracked files split on the lowercased top segment; a root file's segment is its whole
        // name, so it lands in extras only if a managed folder has that name.
        val (extras, untouched) = unknown.partition {
            it.path.substringBefore('/').lowercase() in previously }
        return LocalChanges(
            extras.sortedBy { it.path },
            modified,
            missing,
            untouched.sortedBy { it.path },
        )
    }

    data class LocalChanges(
        /** Untracked files in folders the synced version managed. */
        val extras: List<DiskFile>,
        /** Synced files whose content differs on disk. */
        val modified: List<SharedFile>,
        /** Synced files missing on disk. */
        val missing: List<SharedFile>,
        /** Untracked files outside the folders the synced version
         *  managed. */
        val untouched: List<DiskFile> = emptyList(),
    ) {
        val isEmpty: Boolean
            get() = extras.isEmpty() && modified.isEmpty() &&
                missing.isEmpty() && untouched.isEmpty()

        /** Number of files in all buckets. */
        val count: Int
            get() = extras.size + modified.size + missing.size + untouched.size

    }

    enum class SyncMode {
        KEEP_EXTRAS,
        MATCH_EXACTLY,
    }

    data class SyncPlan(
        val write: List<SharedFile>,
        val remove: List<String>,
        val keptExtras: List<String>,
        /** Disk paths of another copy of the same item with the target
         *  file's content, left in place instead of writing the target. */
        val keptDisabled: List<String>,
    ) {
        /**
         * The kept lists are informational only; a plan with nothing to write or remove is empty.
         */
        val isEmpty get() = write.isEmpty() && remove.isEmpty()
    }

    /** Whether the synced version managed the top folder of [path]. */
    private fun planCleanable(previously: Set<String>, path: String): Boolean {
        // Lowercased because managedDirs stores lowercased folder names.
        return path.substringBefore('/').lowercase() in previously
    }

    /**
     * What to write and remove so that the disk matches [target],
     * given the previously synced version and the files on disk.
     */
    fun plan(
        synced: SharedManifest?, target: SharedManifest,
        disk: List<DiskFile>, mode: SyncMode,
    ): SyncPlan {
        val byPath = disk.associateBy {
            // Paths without a canonical key fall back to their lowercased form so they still
            // index.
            PackPaths.key(it.path) ?: it.path.lowercase()
        }
        val byItemKey = disk.groupBy { itemKey(it.path) }
        val targetKeys = target.files.mapTo(HashSet()) { itemKey(it.path) }
        val predecessor = synced?.files.orEmpty()
        val previously = synced?.let { managedDirs(it) } ?: emptySet()
        val write = ArrayList<SharedFile>()
        val remove = ArrayList<String>()
        val keptDisabled = ArrayList<String>()
        for (s in target.files) {
            // Looks for a disk file at exactly the target's canonical path; a copy under a
            // different path is handled below.
            val occupant = PackPaths.key(s.path)?.let { byPath[it] }
            if (s.path == OPTIONS_FILE) {
                // Rewritten unless present and unchanged since the last sync.
                val previousOptions = predecessor.firstOrNull { it.path == OPTIONS_FILE }?.sha1
                // The target is compared with the previously synced options, not with the disk
                // copy, so locally merged key lines never force a rewrite; a missing file is
                // always written.
                if (occupant != null && previousOptions == s.sha1) continue
                write += s
                continue
            }
            if (occupant != null && occupant.sha1 == s.sha1) continue
            // The same content under another path of the same item,
            // e.g. a .disabled copy.
            val toggled = byItemKey[itemKey(s.path)].orEmpty()
                .firstOrNull { it.path != s.path && it.sha1 == s.sha1 }
            // A copy under another path with the target content, such as a .disabled one, is kept
            // instead of writing, unless MATCH_EXACTLY applies and its top folder was managed
            // before; then it is removed and the target written.
            if (toggled != null && (mode == SyncMode.KEEP_EXTRAS ||
                    !planCleanable(previously, toggled.path))) {
                keptDisabled += toggled.path
            } else {
                if (toggled != null) remove += toggled.path
                write += s
            }
        }
        for (s in predecessor) {
            if (itemKey(s.path) in targetKeys || s.path == OPTIONS_FILE
                || s.path == SERVERS_FILE
            ) continue
            // Items dropped from the share: unchanged copies go, changed
            // ones only in MATCH_EXACTLY.
            for (d in byItemKey[itemKey(s.path)].orEmpty()) {
                // An unchanged copy of a dropped item always goes; a locally changed one goes only
                // in MATCH_EXACTLY.
                if (d.sha1 == s.sha1 || mode == SyncMode.MATCH_EXACTLY) remove += d.path
            }
        }
        val syncedKeys = predecessor.mapTo(HashSet()) { itemKey(it.path) }
        // Untracked files: neither in the target nor in the synced version.
        val extras = disk.filter {
            itemKey(it.path) !in targetKeys && itemKey(it.path) !in syncedKeys &&
                it.path != OPTIONS_FILE && it.path != SERVERS_FILE
        }.map { it.path }
        // Locally changed copies of items dropped from the share.
        val changedRemoved = predecessor.filter { itemKey(it.path) !in targetKeys }
            .flatMap { s -> byItemKey[itemKey(s.path)].orEmpty()
                .filter { it.sha1 != s.sha1 } }
            .map { it.path }
        // MATCH_EXACTLY cleans untracked files out of previously managed folders.
        val (cleaned, kept) = if (mode == SyncMode.MATCH_EXACTLY) {
            extras.partition { planCleanable(previously, it) }
        } else {
            emptyList<String>() to extras
        }
        remove += cleaned
        // In MATCH_EXACTLY changed copies of dropped items were already queued for removal above,
        // so they are reported as kept only in KEEP_EXTRAS.
        val keptExtras = kept + (if (mode == SyncMode.KEEP_EXTRAS) changedRemoved else emptyList())
        // The same path can be queued twice, as a toggled copy and as a dropped item, hence
        // distinct before sorting.
        return SyncPlan(write, remove.distinct().sorted(), keptExtras.distinct().sorted(), keptDisabled.sorted())
    }

    // --- Personal options.txt ---------------------------------------

    /** options.txt without the personal `key_` lines. */
    fun optionsForShare(text: String): String =
        text.lineSequence()
            .filterNot { it.startsWith("key_") }
            .joinToString("\n")

    /**
     * The owner's shared options without empty lines, followed by my
     * `key_` lines, ending with a newline.
     */
    fun mergeOptions(owner: String, mine: String?): String {
        val keys = mine?.lineSequence()
            ?.filter { it.startsWith("key_") }?.toList().orEmpty()
        // The owner's key_ lines are dropped and mine appended: owner "a:1\nkey_x:y\n" and mine
        // "key_z:w" give "a:1\nkey_z:w\n".
        return optionsForShare(owner).lineSequence()
            .filter(String::isNotEmpty).plus(keys).joinToString("\n", postfix = "\n")
    }

    // --- CDN identity -------------------------------------------------

    /** The Modrinth project id and version id from a CDN URL. */
    fun modrinthIds(url: String): Pair<String, String>? =
        MODRINTH_CDN.find(url)?.let { it.groupValues[1] to it.groupValues[2] }

    private val MODRINTH_CDN =
        Regex("^https://cdn\\.modrinth\\.com/data/([A-Za-z0-9]{1,32})/versions/([A-Za-z0-9]{1,32})/")

    /** The CurseForge file id from a CDN URL: the first path number
     *  times 1000 plus the second. */
    fun curseForgeFileId(url: String): Long? {
        val m = FORGE_CDN.find(url) ?: return null
        // The second group has at most three digits, so "files/4567/890/" gives 4567 * 1000 + 890
        // = 4567890; seven digits keep the product far inside Long range.
        return m.groupValues[1].toLong() * 1000 + m.groupValues[2].toLong()
    }

    private val FORGE_CDN =
        Regex("^https://(?:edge|mediafilez)\\.forgecdn\\.net/files/(\\d{1,7})/(\\d{1,3})/")
}
