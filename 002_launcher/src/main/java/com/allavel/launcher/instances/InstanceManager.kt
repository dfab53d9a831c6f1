package com.allavel.launcher.instances

private const val MAX_TAG_NAME = 24
