/*
 * One flag's evaluated state: enabled, an optional variant and an untyped payload.
 */
package com.brimelio.kmp

data class FeatureFlagResult(
    val key: String,
    val enabled: Boolean,
    val variant: String? = null,
    val payload: Any? = null,
) {
    /**
     * Returns the variant when there is one, else the Boolean; for example, variant "b" gives "b",
     * and no variant with enabled false gives false.
     */
    val value: Any
        get() = variant ?: enabled

    /**
     * Returns null when the payload is absent or is not a T.
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> getPayloadAs(): T? = payload as? T
}
