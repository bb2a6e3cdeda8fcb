package com.brimelio.kmp

/** The config of the last [BrimeLio.setup], read by the platform functions. */
internal var currentConfig: BrimeLioConfig? = null
    private set

internal fun setCurrentConfig(config: BrimeLioConfig) {
    currentConfig = config
}

internal fun resolveSendFeatureFlagEvent(sendFeatureFlagEvent: Boolean?): Boolean =
    sendFeatureFlagEvent ?: currentConfig?.sendFeatureFlagEvent ?: true

@Suppress("UNCHECKED_CAST")
internal fun Map<String, Any?>.dropNullValues(): Map<String, Any> = filterValues { it != null } as Map<String, Any>
