package com.allavel.launcher.game.java

import com.allavel.launcher.core.platform.OsFamily
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Finds the Java runtimes already installed on the machine. In the order it
 * returns them:
 *  1. `JAVA_HOME` (if it points at a real home);
 *  2. `java` executables on `PATH`;
 *  3. the standard JVM install roots (vendor directories under
 *     `Program Files`/`/Library/Java/JavaVirtualMachines`/`/usr/lib/jvm`, …).
 *
 * Candidates point at the `java`/`javaw` executable, are then resolved to their Java home, de-duplicated by
 * resolved home, and probed for their details.
 * Environment lookup, home directory and probing are injected so they can be
 * replaced in tests.
 */
class SystemJavaDetector(
    private val os: OsFamily,
    private val env: (String) -> String? = { System.getenv(it) },
    private val home: Path = Paths.get(System.getProperty("user.home")),
    // The launcher's own managed-runtime dir: never offer a candidate inside it
    // as a system Java.
    private val exclude: Path? = null,
    private val probe: (Path) -> JavaDetails? = JavaDetailsProbe::probe,
) {

    // On Windows `javaw.exe` comes first, so lookups that take the first match prefer the
    // console-less launcher.
    private val exeNames: List<String> =
        if (os == OsFamily.WINDOWS) listOf("javaw.exe", "java.exe") else listOf("java")

    /** The platform's JVM install roots, in scan order (pure, exists-agnostic). */
    fun installRoots(): List<Path> = when (os) {
        OsFamily.WINDOWS -> {
            // `ProgramFiles` and `ProgramW6432` often name the same dir, so `distinct` keeps it
            // from being scanned twice. Values that don't parse as paths are dropped.
            val dirs = listOfNotNull(
                env("ProgramFiles"),
                env("ProgramW6432"),
                env("ProgramFiles(x86)"),
                env("LOCALAPPDATA")?.let { "$it\\Programs" },
            ).mapNotNull { runCatching { Paths.get(it) }.getOrNull() }.distinct()
            val vendors = listOf(
                "Java", "Eclipse Adoptium", "Eclipse Foundation", "AdoptOpenJDK",
                "Microsoft", "Zulu", "BellSoft", "Amazon Corretto", "Semeru",
                "IBM", "ojdkbuild", "GraalVM", "RedHat", "SapMachine", "Temurin",
            )
            // With two base dirs this gives 2 × 15 = 30 vendor roots, plus `~/.jdks`.
            dirs.flatMap { d -> vendors.map { d.resolve(it) } } + home.resolve(".jdks")
        }
        OsFamily.MACOS -> listOf(
            Paths.get("/Library/Java/JavaVirtualMachines"),
            home.resolve("Library/Java/JavaVirtualMachines"),
            Paths.get("/opt/homebrew/opt"),
            Paths.get("/usr/local/opt"),
            home.resolve(".sdkman/candidates/java"),
            home.resolve(".jdks"),
        )
        OsFamily.LINUX -> listOf(
            Paths.get("/usr/lib/jvm"),
            Paths.get("/usr/lib64/jvm"),
            Paths.get("/usr/java"),
            Paths.get("/opt/java"),
            Paths.get("/opt/jdk"),
            home.resolve(".sdkman/candidates/java"),
            home.resolve(".jdks"),
        )
    }

    /** Candidate `java` executables (not yet de-duplicated), each tagged with its source. */
    fun candidates(): List<Pair<Path, String>> {
        val out = ArrayList<Pair<Path, String>>()

        env("JAVA_HOME")?.takeIf { !it.isBlank() }?.let { jh ->
            runCatching { Paths.get(jh.trim()) }.getOrNull()?.let { auto ->
                executableIn(auto)?.let { out += it to "JAVA_HOME" }
            }
        }
        env("PATH")?.split(File.pathSeparatorChar)?.filter { it.isNotBlank() }
            ?.forEach { dir ->
                val file = runCatching { Paths.get(dir.trim().trim('"')) }.getOrNull()
                if (file != null) {
                    val exe = exeNames.map { name -> file.resolve(name) }.firstOrNull {
                        Files.isRegularFile(it)
                    }
                    if (exe != null) {
                        out += exe to "PATH"
                    }
                }
            }
        for (root in installRoots()) {
            if (!Files.isDirectory(root)) continue
            // A root that can't be listed contributes nothing instead of failing detection.
            val children = runCatching {
                Files.list(root).use { stream ->
                    stream.filter { Files.isDirectory(it) }.toList()
                }
            }.getOrDefault(emptyList())
            // Sorting keeps scan order stable across runs.
            for (dir in children.sorted()) {
                // macOS Homebrew `opt` dirs hold many tools; keep only openjdk-ish entries.
                if (os == OsFamily.MACOS && root.fileName?.toString() == "opt" && !dir.fileName.toString().startsWith("openjdk")) continue
                executableIn(dir)?.let { out += it to root.toString() }
            }
        }
        return out
    }

    /** Discovered + probed system Java installs, deduplicated by Java home. */
    fun detect(): List<SystemJava> {
        val seen = HashSet<Path>()
        // Compare against the excluded dir by resolved path, falling back to
        // the normalized absolute path when it can't be resolved.
        val excluded = exclude?.let { ex -> runCatching { ex.toRealPath() }.getOrElse { ex.toAbsolutePath().normalize() } }
        return candidates().mapNotNull { (exe, source) ->
            // Resolve symlinks so links to the same executable collapse to one
            // home rather than twinned entries.
            val real = runCatching { exe.toRealPath() }.getOrNull() ?: return@mapNotNull null
            // A null parent gives the string "null", so it fails this check too; executables not
            // inside a `bin` dir (any case) are dropped, since no Java home can be derived from
            // them.
            if (real.parent?.fileName.toString().lowercase() != "bin") return@mapNotNull null
            // The executable's parent `bin`'s parent is the Java home.
            val home = real.parent?.parent ?: return@mapNotNull null
            // `startsWith` compares whole path segments, so a sibling like `runtime-x` is not
            // treated as inside `runtime`.
            if (excluded != null && home.startsWith(excluded)) return@mapNotNull null
            // The first candidate for a home wins, so its source follows candidate order:
            // `JAVA_HOME`, then `PATH`, then install roots.
            if (!seen.add(home)) return@mapNotNull null
            // Prefer javaw on Windows when present.
            val preferred = exeNames.map { home.resolve("bin").resolve(it) }
                .firstOrNull { Files.isRegularFile(it) } ?: real
            // A null probe result still yields an entry, just without details.
            SystemJava(preferred, home, probe(preferred), source)
        }
    }

    /** The `java` executable directly under [dir]/bin, accepting the macOS bundle layouts. */
    fun executableIn(dir: Path): Path? {
        val homes = listOf(
            dir,
            dir.resolve("Contents/Home"),
            dir.resolve("libexec/openjdk.jdk/Contents/Home"),
        )
        for (h in homes) {
            for (name in exeNames) {
                val f = h.resolve("bin").resolve(name)
                // Accepts a plain file or a symlink whose target is a regular file.
                if (Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS) ||
                    Files.isRegularFile(f)
                ) {
                    return f
                }
            }
        }
        return null
    }
}
