package com.allavel.launcher.features.library

import com.allavel.launcher.instances.TagColor

/** A tag's id, name and colour while it is being edited; [id] may be null. */
internal data class TagEdit(val id: String?, val name: String, val color: TagColor)
