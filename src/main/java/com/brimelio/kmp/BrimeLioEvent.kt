package com.brimelio.kmp

import com.google.gson.annotations.SerializedName

/** [timestamp] is in epoch milliseconds. */
data class BrimeLioEvent(
    val event: String,
    @SerializedName("distinct_id") val distinctId: String,
    val properties: Map<String, Any>,
    val timestamp: Long,
)
