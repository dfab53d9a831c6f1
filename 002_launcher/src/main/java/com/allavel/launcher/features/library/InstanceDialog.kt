/*
 * Names which per-instance dialog is requested, each variant holding the Instance it acts on.
 * Because the interface is sealed, all subtypes are declared here, so a when over an
 * InstanceDialog can be exhaustive without an else branch.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.features.instancedata.InstanceDataTool
import com.allavel.launcher.instances.Instance

sealed interface InstanceDialog {
    /**
     * Every variant overrides this, so callers can read the target instance without matching on
     * the variant first.
     */
    val instance: Instance
    data class Rename(override val instance: Instance) : InstanceDialog
    data class Delete(override val instance: Instance) : InstanceDialog
    data class Icon(override val instance: Instance) : InstanceDialog
    data class Move(override val instance: Instance) : InstanceDialog
    data class ChangeVersion(override val instance: Instance) : InstanceDialog
    data class Shortcut(override val instance: Instance) : InstanceDialog
    data class Boost(override val instance: Instance) : InstanceDialog
    data class Export(override val instance: Instance) : InstanceDialog
    data class ServerPack(override val instance: Instance) : InstanceDialog
    data class PushToCloud(override val instance: Instance) : InstanceDialog
    data class PackSource(override val instance: Instance) : InstanceDialog
    data class SharedFolders(override val instance: Instance) : InstanceDialog
    data class GameSettings(override val instance: Instance) : InstanceDialog
    data class Duplicate(override val instance: Instance) : InstanceDialog
    data class SaveTemplate(override val instance: Instance) : InstanceDialog
    data class Tags(override val instance: Instance) : InstanceDialog
    /**
     * The only variant with a second field: data class equality compares both instance and tool.
     */
    data class DataTool(override val instance: Instance, val tool: InstanceDataTool) : InstanceDialog
}
