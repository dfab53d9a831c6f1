package com.allavel.launcher.content

/** A project's id and display title. */
data class SourceProject(val id: String, val title: String)
