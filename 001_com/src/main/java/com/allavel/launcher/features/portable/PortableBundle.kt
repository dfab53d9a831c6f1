package com.allavel.launcher.features.portable

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Job
import java.nio.file.Path

val AppServices.portableBundle: PortableBundle
    get() = feature(PortableBundle::class) {
        // The Java runtimes go in as a lambda, so the list is read each time the bundle calls it,
        // not fixed when this object is built.
        PortableBundle(
            paths,
            instances,
            { javaRuntimes.installed() },
        )
    }

/**
 * Empacota a instância numa tarefa em segundo plano.
 */
fun AppServices.exportBundle(instance: Instance, destination: Path, withWorlds: Boolean, withJava: Boolean): Job =
    tasks.launch(
        PortableBundle.exportKey(instance.id),
        "portable-bundle",
        UiText.of(BundleStrings.exporting, instance.name),
    ) { progress ->
        val folder = portableBundle.export(instance.id, destination, withWorlds, withJava, progress)
        // The message reports the folder that export returned, not the destination argument.
        TaskDone(UiText.of(BundleStrings.exported, instance.name, folder.toString()))
    }

/**
 * Recria a instância a partir de um bundle e oferece a ação de abri-la.
 */
fun AppServices.importBundle(folder: Path): Job =
    tasks.launch(
        "bundle-import",
        "portable-bundle",
        UiText.of(BundleStrings.importing),
    ) { progress ->
        val instance = portableBundle.import_(folder, progress)
        // The open action uses the id of the instance import_ returned.
        TaskDone(
            UiText.of(BundleStrings.imported, instance.name),
            TaskAction.OpenInstance(instance.id, UiText.of(BundleStrings.open)),
        )
    }
