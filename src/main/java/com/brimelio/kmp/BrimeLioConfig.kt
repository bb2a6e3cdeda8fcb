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
