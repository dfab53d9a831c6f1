package com.allavel.launcher.features.testlab.upgrade

/**
 * The observable stage of an in-flight upgrade.
 */
enum class UpgradeStage { CREATING, COPYING, RESOLVING, DOWNLOADING }
