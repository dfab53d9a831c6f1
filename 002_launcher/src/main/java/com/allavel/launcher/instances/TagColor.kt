package com.allavel.launcher.instances

import kotlinx.serialization.Serializable

/** A tag color. */
@Serializable
enum class TagColor { RED, ORANGE, YELLOW, GREEN, TEAL, BLUE, PURPLE, PINK, GREY }
