package com.allavel.launcher.game.client

import com.allavel.launcher.game.GameSpec
import com.allavel.launcher.game.loaders.FabricMeta
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import java.io.File
import java.nio.file.Path
import kotlin.io.path.absolutePathString

/** Pure planning: whether to launch with the client and which build, its launch arguments, and its spec. */
object ClientLaunchPlanner {

    /**
     * Decide the Allavel Client mode for [instance] given its version/loader and the user's per-launch [mode].
     * [ClientMode.DEFAULT] uses the instance toggle, verified against [catalog]. Throws a friendly
     * [UserFacingException] when the client is wanted but the version/loader isn't supported.
     */
    fun plan(instance: Instance, mode: ClientMode, catalog: ClientCatalog): ClientLaunchPlan {
        // An explicit per-launch mode overrides the instance toggle; only DEFAULT reads it.
        val wanted = when (mode) {
            ClientMode.DEFAULT -> instance.allavelClient
            ClientMode.WITH_CLIENT -> true
            ClientMode.WITHOUT_CLIENT -> false
        }
        // The catalog is not consulted here, so unsupported versions still launch when the client
        // isn't wanted.
        if (!wanted) return ClientLaunchPlan(enabled = false, build = null, needsFabricProfile = false)
        // Wanting the client on an unsupported pair fails the launch instead of quietly dropping
        // the client. Vanilla instances get a Fabric profile built for them.
        return when (val a = catalog.availability(instance)) {
            is ClientAvailability.Available -> ClientLaunchPlan(
                enabled = true, build = a.build, needsFabricProfile = instance.loader == LoaderType.VANILLA,
            )
            else -> throw UserFacingException(a.reason()!!)
        }
    }

    /** The [GameSpec] to launch with the client on: the instance's own profile, or — for a vanilla instance
     *  — a Fabric Loader profile for the same Minecraft version. */
    fun spec(instance: Instance, plan: ClientLaunchPlan, fabricLoaderVersion: String?): GameSpec =
        if (plan.needsFabricProfile) {
            // Throws IllegalArgumentException if no Fabric Loader version was supplied; builds
            // without their own Fabric metadata fall back to FabricMeta.FABRIC.
            GameSpec(
                minecraftVersion = instance.minecraftVersion,
                loader = LoaderType.FABRIC,
                loaderVersion = requireNotNull(fabricLoaderVersion) { "Fabric Loader version required" },
                fabricMeta = plan.build?.fabricMeta ?: FabricMeta.FABRIC,
            )
        } else {
            GameSpec(instance.minecraftVersion, instance.loader, instance.loaderVersion, instance.installedVersionId)
        }

    /** The JVM flags that load the managed client jars through Fabric's `fabric.addMods` system property. */
    fun jvmArgs(managedJars: List<Path>): List<String> = listOf(
        "-Dfabric.addMods=${managedJars.joinToString(File.pathSeparator) { it.absolutePathString() }}",
        "-Denzonic.launcher=true",
    )

    /** How to load an Allavel Client jar into a modloader, derived from the instance's loader + how the jars
     *  arrived ([PreparedClient]):
     *  - **Mod folders**: `-Dfml.modFolders=`.
     *  - **Maven coordinate**: `--fml.mavenRoots` / `--fml.mods` game arguments.
     *  - **Quilt**: `-Dloader.addMods=` with the jar paths.
     *  - **Otherwise**: Fabric's `fabric.addMods` via [jvmArgs]. */
    fun launchArgs(instanceLoader: LoaderType, prepared: PreparedClient): ClientLaunchArgs = when {
        // Branch order sets precedence: mod folders, then a Maven coordinate, and only then the
        // instance loader.
        prepared.fmlModFolders != null -> ClientLaunchArgs(
            vmArgs = listOf("-Dfml.modFolders=${prepared.fmlModFolders}", "-Denzonic.launcher=true"),
            gameArgs = emptyList(),
        )
        // mavenRoot must be set whenever mavenCoordinate is. This produces flag/value pairs, e.g.
        // --fml.mavenRoots /abs/root --fml.mods <coordinate>.
        prepared.mavenCoordinate != null -> ClientLaunchArgs(
            vmArgs = listOf("-Denzonic.launcher=true"),
            gameArgs = listOf(FML_MAVEN_ROOTS, requireNotNull(prepared.mavenRoot).absolutePathString(),
                FML_MODS, prepared.mavenCoordinate),
        )
        // Jars are joined with the platform path separator, e.g. /a/x.jar and /b/y.jar become
        // /a/x.jar:/b/y.jar on Unix and are ';'-separated on Windows.
        instanceLoader == LoaderType.QUILT -> ClientLaunchArgs(
            vmArgs = listOf(
                "-Dloader.addMods=${prepared.jars.joinToString(File.pathSeparator) { it.absolutePathString() }}",
                "-Denzonic.launcher=true",
            ),
            gameArgs = emptyList(),
        )
        else -> ClientLaunchArgs(vmArgs = jvmArgs(prepared.jars), gameArgs = emptyList())
    }

    const val FML_MAVEN_ROOTS = "--fml.mavenRoots"
    const val FML_MODS = "--fml.mods"
}
