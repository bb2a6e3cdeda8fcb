/*
 * Optional per-event group map and timestamp, which capture unpacks into separate arguments.
 */
package com.brimelio.kmp

data class CaptureOptions(
    val groups: Map<String, String>? = null,
    val timestamp: Long? = null,
)
