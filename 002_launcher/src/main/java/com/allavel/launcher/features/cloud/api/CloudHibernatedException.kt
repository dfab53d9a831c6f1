package com.allavel.launcher.features.cloud.api

/** 409 E_HIBERNATED_FILE_LOCKED. */
class CloudHibernatedException(message: String) :
    CloudApiException(409, "E_HIBERNATED_FILE_LOCKED", message)
