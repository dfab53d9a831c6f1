package com.allavel.launcher.game.java

import com.allavel.launcher.core.platform.OsFamily
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Détecte les JVM installées sur la machine. Trois sources, combinées puis dédupliquées :
 *  - la **variable `JAVA_HOME`** (via [env]) ;
 *  - le **`PATH`** (tout binaire java trouvé dans un dossier du PATH) ;
 *  - un **scan des répertoires d'installation usuels** ([installRoots]), chaque sous-dossier
 *    pouvant contenir une JVM (layout plat, `Contents/Home` ou `libexec/openjdk.jdk` macOS).
 */
class SystemJavaDetector(
    private val os: OsFamily,
    private val env: (String) -> String? = { System.getenv(it) },
    private val home: Path = Paths.get(System.getProperty("user.home")),
    /** Dossier dont les JVM sont écartées de la détection. */
    private val exclude: Path? = null,
    private val probe: (Path) -> JavaDetails = JavaDetailsProbe::probe,
) {
    // Order sets preference in executableIn and detect, so javaw.exe is tried before java.exe.
    private val exeNames: List<String> =
        if (os == OsFamily.WINDOWS) listOf("javaw.exe", "java.exe") else listOf("java")

    /** Répertoires d'installation usuels ; chaque sous-dossier est un candidat potentiel. */
    fun installRoots(): List<Path> = when (os) {
        OsFamily.WINDOWS -> {
            val bases = listOf(
                env("ProgramFiles"),
                env("ProgramW6432"),
                env("ProgramFiles(x86)"),
                env("LOCALAPPDATA")?.let { "$it\\Programs" },
            ).filterNotNull().mapNotNull { runCatching { Paths.get(it) }.getOrNull() }.distinct()
            val vendors = listOf(
                "Java",                // Oracle
                "Eclipse Adoptium",
                "Eclipse Foundation",
                "AdoptOpenJDK",
                "Microsoft",
                "Zulu",
                "BellSoft",            // Liberica
                "Amazon Corretto",
                "Semeru",              // IBM
                "IBM",
                "ojdkbuild",
                "GraalVM",
                "RedHat",
                "SapMachine",          // SAP
                "Temurin",
            )
            // + ~/.jdks (IntelliJ)
            bases.flatMap { b -> vendors.map { b.resolve(it) } } + home.resolve(".jdks")
        }
        OsFamily.MACOS -> listOf(
            Paths.get("/Library/Java/JavaVirtualMachines"),                       // .pkg officiels
            home.resolve("Library/Java/JavaVirtualMachines"),                     // variante utilisateur
            Paths.get("/opt/homebrew/opt"),                                       // Homebrew Apple Silicon
            Paths.get("/usr/local/opt"),                                          // Homebrew Intel
            home.resolve(".sdkman/candidates/java"),
            home.resolve(".jdks"),                                                // IntelliJ
        )
        OsFamily.LINUX -> listOf(
            Paths.get("/usr/lib/jvm"),
            Paths.get("/usr/lib64/jvm"),
            Paths.get("/usr/java"),
            Paths.get("/opt/java"),
            Paths.get("/opt/jdk"),
            home.resolve(".sdkman/candidates/java"),
            home.resolve(".jdks"),                 // IntelliJ
        )
    }

    /** Binaires java candidats `(exécutable, source)`, dédupliqués par JVM dans [detect].
     *  Ordre = priorité (JAVA_HOME, puis PATH, puis racines usuelles). */
    fun candidates(): List<Pair<Path, String>> {
        val out = mutableListOf<Pair<Path, String>>()
        // A blank JAVA_HOME is ignored, and an unparsable one is skipped.
        env("JAVA_HOME")?.takeIf { it.isNotBlank() }?.let { jh ->
            runCatching { Paths.get(jh.trim()) }.getOrNull()?.let { home ->
                executableIn(home)?.let { out.add(it to "JAVA_HOME") }
            }
        }
        env("PATH")?.let { path ->
            path.split(File.pathSeparatorChar).filter { it.isNotBlank() }.forEach { dir ->
                val bin = runCatching { Paths.get(dir.trim().trim('"')) }.getOrNull() ?: return@forEach
                for (name in exeNames) {
                    val exe = bin.resolve(name)
                    // Only one executable is taken per PATH directory.
                    if (Files.isRegularFile(exe)) { out.add(exe to "PATH"); break }
                }
            }
        }
        for (root in installRoots()) {
            if (!Files.isDirectory(root)) continue
            // An unreadable root yields no children instead of failing the scan.
            val children = runCatching {
                Files.list(root).use { s -> s.filter(Files::isDirectory).toList() }
            }.getOrDefault(emptyList())
            // Sorting keeps the result order stable between runs.
            for (child in children.sorted()) {
                // Sous les racines Homebrew `opt` (macOS), on ne retient que les dossiers openjdk*.
                if (os == OsFamily.MACOS && root.fileName?.toString() == "opt" &&
                    !child.fileName.toString().startsWith("openjdk")
                ) continue
                executableIn(child)?.let { out.add(it to root.toString()) }
            }
        }
        return out
    }

    /** JVM système détectées, dédupliquées par JVM. L'exécutable exposé préfère le premier
     *  binaire de [exeNames] présent dans `bin`. Les JVM placées sous [exclude] sont écartées. */
    fun detect(): List<SystemJava> {
        val seen = HashSet<Path>()
        // Resolved the same way as homes so startsWith compares like with like. A folder that does
        // not exist falls back to its normalized absolute path.
        val exclude = exclude?.let { runCatching { it.toRealPath() }.getOrElse { _ -> it.toAbsolutePath().normalize() } }
        return candidates().mapNotNull { (exe, source) ->
            // toRealPath en échec (lien cassé…) = candidat écarté, pas crash.
            val real = runCatching { exe.toRealPath() }.getOrNull() ?: return@mapNotNull null
            // Only a binary whose real path sits directly in a directory named bin (any case)
            // counts; its JVM home is the parent of bin, so a symlink like /usr/bin/java resolves
            // to the real JVM first.
            if (!real.parent?.fileName.toString().equals("bin", ignoreCase = true)) return@mapNotNull null
            val home = real.parent?.parent ?: return@mapNotNull null
            if (exclude != null && home.startsWith(exclude)) return@mapNotNull null
            // Deduplicates on the resolved home, so a JVM reached through JAVA_HOME, PATH and a
            // scanned root is kept once, under the first source in candidates order.
            if (!seen.add(home)) return@mapNotNull null
            // For example, if PATH found java.exe but javaw.exe also exists in that bin, javaw.exe
            // is exposed. If neither name is a regular file there, the resolved binary is used.
            val preferred = exeNames.asSequence()
                .map { home.resolve("bin").resolve(it) }
                .firstOrNull { Files.isRegularFile(it) }
                ?: real
            SystemJava(preferred, home, probe(preferred), source)
        }
    }

    /** JVM à ce dossier : layout direct, `Contents/Home` (bundle macOS) ou layout Homebrew
     *  (`libexec/openjdk.jdk/Contents/Home`). Accepte les liens symboliques. */
    fun executableIn(dir: Path): Path? {
        val homes = listOf(
            dir,
            dir.resolve("Contents/Home"),
            dir.resolve("libexec/openjdk.jdk/Contents/Home"),
        )
        for (h in homes) {
            for (name in exeNames) {
                val exe = h.resolve("bin").resolve(name)
                // The second check follows links, so a symlink to a regular file is accepted too.
                if (Files.isRegularFile(exe, LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(exe)) return exe
            }
        }
        return null
    }
}
