/*
 * Error-tracking settings whose defaults are: auto-capture off, empty include, exclude and
 * ignored-type lists, and in-app set to true.
 */
package com.brimelio.kmp

import kotlin.reflect.KClass

data class ErrorTrackingConfig(
    val autoCapture: Boolean = false,
    val inAppIncludes: List<String> = emptyList(),
    val ignoredExceptionTypes: List<KClass<out Throwable>> = emptyList(),
    val inAppExcludes: List<String> = emptyList(),
    val inAppByDefault: Boolean = true,
)
