/*
 * Holds the settings and the one module-wide copy of them that the platform functions read. This
 * copy has to be stored before platformSetup runs, because reset fetches flags through post, which
 * reads it.
 */
package com.brimelio.kmp

data class BrimeLioConfig(
    val apiKey: String,
    val host: String,
    val flushAt: Int = 20,
    val debug: Boolean = false,
    val sendFeatureFlagEvent: Boolean = true,
    val personProfiles: PersonProfiles = PersonProfiles.IDENTIFIED_ONLY,
    val errorTrackingConfig: ErrorTrackingConfig = ErrorTrackingConfig(),
    val beforeSend: List<BrimeLioBeforeSend> = emptyList(),
)

/** The config of the last [BrimeLio.setup], read by the platform functions. */
internal var currentConfig: BrimeLioConfig? = null
    private set

internal fun setCurrentConfig(config: BrimeLioConfig) {
    currentConfig = config
}

/**
 * A per-call value wins, then the stored config, then true. For example, a null call value before
 * any setup gives true.
 */
internal fun resolveSendFeatureFlagEvent(sendFeatureFlagEvent: Boolean?): Boolean =
    sendFeatureFlagEvent ?: currentConfig?.sendFeatureFlagEvent ?: true

/**
 * The cast is unchecked; after the filter no value is null, but the map object itself is not
 * converted.
 */
@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.dropNullValues(): Map<String, Any> = filterValues { it != null } as Map<String, Any>
