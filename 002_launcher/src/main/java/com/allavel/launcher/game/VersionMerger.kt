/*
 * Flattens a version.json inheritance chain into one VersionJson by folding each parent into the
 * result merged so far. For most fields the child's non-null value wins over the parent's.
 * Argument lists put the parent's entries first, while libraries put the child's first.
 */
package com.allavel.launcher.game

import com.allavel.launcher.game.model.Arguments
import com.allavel.launcher.game.model.AssetIndexRef
import com.allavel.launcher.game.model.JavaVersionRef
import com.allavel.launcher.game.model.Logging
import com.allavel.launcher.game.model.VersionJson

/**
 * Flattening version.json inheritance.
 */
object VersionMerger {
    /**
     * Flattens an existing chain (child → … → root).
     */
    fun flatten(chain: List<VersionJson>): VersionJson {
        // An empty chain throws IllegalArgumentException, since the fold needs a first element as
        // its seed.
        require(chain.isNotEmpty()) { "Empty version chain" }
        // For a chain [forge, vanilla] this returns merge(forge, vanilla); a longer chain merges
        // the accumulated result with each next parent in turn.
        return chain.drop(1).fold(chain.first()) { merged, parent -> merge(merged, parent) }
    }

    /**
     * id always stays the child's, but inheritsFrom is taken from the parent, so after folding to
     * the root it holds the root's value.
     */
    fun merge(child: VersionJson, parent: VersionJson): VersionJson = VersionJson(
        id = child.id,
        inheritsFrom = parent.inheritsFrom,
        type = child.type ?: parent.type,
        mainClass = child.mainClass ?: parent.mainClass,
        minecraftArguments = child.minecraftArguments ?: parent.minecraftArguments,
        arguments = when {
            // When only one side has arguments, that object is used as it is, with nothing
            // concatenated.
            child.arguments == null -> parent.arguments
            parent.arguments == null -> child.arguments
            else -> Arguments(
                // The parent's arguments come first; the child appends its own.
                game = parent.arguments.game + child.arguments.game,
                jvm = parent.arguments.jvm + child.arguments.jvm,
                defaultUserJvm = child.arguments.defaultUserJvm.ifEmpty { parent.arguments.defaultUserJvm },
            )
        },
        assetIndex = child.assetIndex ?: parent.assetIndex,
        assets = child.assets ?: parent.assets,
        downloads = child.downloads ?: parent.downloads,
        javaVersion = child.javaVersion ?: parent.javaVersion,
        libraries = child.libraries + parent.libraries, // child libraries first
        logging = child.logging ?: parent.logging,
        releaseTime = child.releaseTime ?: parent.releaseTime,
        time = child.time ?: parent.time,
        jar = child.jar ?: parent.jar,
    )
}
