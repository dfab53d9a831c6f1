package com.allavel.launcher.features.instancetools

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.InstanceSettings
import kotlinx.serialization.Serializable

/**
 * An Instance Template: the captured setup of an instance that new instances
 * can be created from.
 */
@Serializable
data class InstanceTemplate(
    val id: String,
    val name: String,
    val createdAt: Long,
    val minecraftVersion: String,
    val loader: LoaderType = LoaderType.VANILLA,
    val loaderVersion: String? = null,
    val icon: String = "cube",
    val allavelClient: Boolean = false,
    val settings: InstanceSettings = InstanceSettings(),
    /** What was captured as curated items. */
    val items: List<TemplateItem> = emptyList(),
    /** Entries left out of the template. */
    val leftOut: List<String> = emptyList(),
    val configFiles: Int = 0,
    val configBytes: Long = 0,
)
