package com.allavel.launcher.game.client

import com.allavel.launcher.game.GameSpec
import com.allavel.launcher.game.loaders.FabricMeta
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import java.io.File
import java.nio.file.Path

object ClientLaunchPlanner {

    /**
     * Resolve the client plan for one launch.
     *
     * @param mode start-panel override; [ClientMode.DEFAULT] uses the instance's stored preference.
     * @throws UserFacingException when the client was requested but is not available for the
     *   instance's loader or Minecraft version.
     */
    fun plan(instance: Instance, mode: ClientMode, catalog: ClientCatalog): ClientLaunchPlan {
        val desired = when (mode) {
            ClientMode.DEFAULT -> instance.allavelClient
            ClientMode.WITH_CLIENT -> true
            ClientMode.WITHOUT_CLIENT -> false
        }
        // A disabled client returns before any catalog lookup, so an unsupported version or loader
        // never blocks a launch without it.
        if (!desired) return ClientLaunchPlan(useClient = false, build = null, needsFabricProfile = false)

        // Any result other than Available aborts the launch with that result's reason instead of
        // launching without the client.
        return when (val availability = catalog.availability(instance)) {
            is ClientAvailability.Available -> ClientLaunchPlan(
                useClient = true,
                build = availability.build,
                needsFabricProfile = instance.loader == LoaderType.VANILLA,
            )
            else -> throw UserFacingException(availability.reason()!!)
        }
    }

    /**
     * The game version to install for this launch: Fabric with the given loader version for a
     * vanilla launch with the client on, otherwise the instance's own loader + version.
     */
    fun spec(instance: Instance, plan: ClientLaunchPlan, fabricLoaderVersion: String?): GameSpec =
        if (plan.needsFabricProfile) {
            // A null loader version throws IllegalArgumentException here. With no build, the
            // metadata source falls back to FabricMeta.FABRIC.
            GameSpec(
                minecraftVersion = instance.minecraftVersion,
                loader = LoaderType.FABRIC,
                loaderVersion = requireNotNull(fabricLoaderVersion) { "Fabric Loader version required" },
                fabricMeta = plan.build?.fabricMeta ?: FabricMeta.FABRIC,
            )
        } else {
            GameSpec(
                minecraftVersion = instance.minecraftVersion,
                loader = instance.loader,
                loaderVersion = instance.loaderVersion,
                installedVersionId = instance.installedVersionId,
            )
        }

    /**
     * Paths are made absolute and joined with the platform separator. For example, jars /m/a.jar
     * and /m/b.jar give -Dfabric.addMods=/m/a.jar:/m/b.jar on Unix, with ; on Windows. An empty
     * list gives an empty value.
     */
    fun jvmArgs(managedJars: List<Path>): List<String> = listOf(
        "-Dfabric.addMods=${managedJars.joinToString(File.pathSeparator) { it.toAbsolutePath().toString() }}",
        "-Denzonic.launcher=true",
    )

    /**
     * The extra JVM and game arguments the client needs for one instance launch.
     */
    fun launchArgs(instanceLoader: LoaderType, prepared: PreparedClient): ClientLaunchArgs =
        when {
            // Branch order decides the path: FML mod folders win over a maven coordinate, and both
            // win over the instance loader. Every branch sets -Denzonic.launcher=true.
            prepared.fmlModFolders != null ->
                // The client's mods are added through FML's extra mod folders.
                ClientLaunchArgs(
                    jvm = listOf(
                        "-Dfml.modFolders=${prepared.fmlModFolders}",
                        "-Denzonic.launcher=true",
                    ),
                    game = emptyList(),
                )
            // mavenRoot must be set whenever mavenCoordinate is, or the !! below throws.
            prepared.mavenCoordinate != null ->
                // The client joins through the FML maven roots, passed as game arguments.
                ClientLaunchArgs(
                    jvm = listOf("-Denzonic.launcher=true"),
                    game = listOf(
                        "--fml.mavenRoots", prepared.mavenRoot!!.toAbsolutePath().toString(),
                        "--fml.mods", prepared.mavenCoordinate,
                    ),
                )
            instanceLoader == LoaderType.QUILT ->
                // Quilt takes its extra mods from -Dloader.addMods.
                ClientLaunchArgs(
                    jvm = listOf(
                        "-Dloader.addMods=${prepared.jars.joinToString(File.pathSeparator) { it.toAbsolutePath().toString() }}",
                        "-Denzonic.launcher=true",
                    ),
                    game = emptyList(),
                )
            else ->
                ClientLaunchArgs(jvm = jvmArgs(prepared.jars), game = emptyList())
        }

    const val FML_MAVEN_ROOTS = "--fml.mavenRoots"
    const val FML_MODS = "--fml.mods"
}
