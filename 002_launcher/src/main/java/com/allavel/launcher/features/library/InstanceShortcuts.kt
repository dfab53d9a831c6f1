package com.allavel.launcher.features.library

import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.ShortcutLocation
import com.allavel.launcher.core.platform.ShortcutSpec
import com.allavel.launcher.core.platform.Shortcuts
import com.allavel.launcher.instances.Instance

import java.nio.file.Files
import java.nio.file.Path

import javax.imageio.ImageIO

/**
 * Desktop shortcuts and deep links for single instances.
 */
object InstanceShortcuts {
    const val HOST = "launch"

    /** The deep link a shortcut carries. */
    fun link(instanceId: String): String = "allavel://$HOST/$instanceId"

    /**
     * The instance id a deep-link *path* names, or `null` when it names none.
     *
     * Surrounding `/` are stripped and the rest must look like an instance id.
     */
    fun instanceIdOf(path: String?): String? =
        path?.trim('/')?.takeIf { it.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,127}")) }

    /**
     * Create shortcuts for [instance] at every requested location.
     */
    fun create(
        services: AppServices,
        instance: Instance,
        locations: Set<ShortcutLocation>,
        os: OsFamily = services.platform.os,
        description: String,
    ): List<Path> = Shortcuts.create(
        spec = ShortcutSpec(
            name = instance.name,
            command = Shortcuts.command(os, listOf("--launch-instance", instance.id), link(instance.id)),
            description = description,
            icon = icon(services.paths, instance, os),
        ),
        locations = locations,
        os = os,
    )

    /**
     * Writes this instance's icon (its custom icon, else the launcher's) in a
     * form [Shortcuts] can place; `null` on macOS or when anything fails.
     */
    fun icon(paths: LauncherPaths, instance: Instance, os: OsFamily): Path? = runCatching {
        // The custom icon is used only when the instance is flagged "custom" and the file exists.
        // If ImageIO cannot read it and returns null, the bundled icon is used instead. If that
        // resource is missing too, icon returns null.
        val image = (paths.customIcon(instance.id).takeIf { instance.icon == "custom" && Files.isRegularFile(it) }
            ?.let { ImageIO.read(it.toFile()) })
            ?: AppInfo::class.java.getResourceAsStream("/icons/allavel-256.png")
                ?.use(ImageIO::read)
            ?: return null

        // There is one file per instance id, and a later call overwrites it.
        val dir = Files.createDirectories(paths.root.resolve("shortcuts"))
        when (os) {
            OsFamily.WINDOWS -> dir.resolve("${instance.id}.ico").also {
                Files.write(it, Shortcuts.ico(image))
            }
            OsFamily.LINUX -> dir.resolve("${instance.id}.png").also {
                ImageIO.write(Shortcuts.fit(image, 256), "png", it.toFile())
            }
            // Nothing is written for macOS, so its shortcut gets a null icon.
            OsFamily.MACOS -> null
        }
    }.getOrNull()
}
