/*
 * Lists the three share kinds, each paired with a lowercase protocol string.
 */
package com.allavel.launcher.features.hosting.share

enum class ShareKind(val proto: String) { JAVA("java"), BEDROCK("bedrock"), UDP("udp") }
