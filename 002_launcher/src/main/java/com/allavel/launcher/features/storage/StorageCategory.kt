/*
 * Names fourteen kinds of storage consumer; each constant's ordinal follows the declaration order
 * below.
 */
package com.allavel.launcher.features.storage

/**
 * A storage consumer.
 */
enum class StorageCategory {
	INSTANCES,
	VERSIONS,
	LIBRARIES,
	ASSETS,
	RUNTIMES,
	CACHE_IMAGES,
	CACHE_CONTENT,
	CACHE_DOWNLOADS,
	CACHE_OTHER,
	UPDATES,
	BACKUPS,
	TRASH,
	LOGS,
	OTHER,
}
