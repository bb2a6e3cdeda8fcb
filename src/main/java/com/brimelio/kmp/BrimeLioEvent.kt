package com.brimelio.kmp

/** [timestamp] is in epoch milliseconds. */
data class BrimeLioEvent(
    val event: String,
    val distinctId: String,
    val properties: Map<String, Any>,
    val timestamp: Long,
)
