@file:JvmName("BrimeLioBeforeSendKt")

package com.brimelio.kmp

/**
 * Chain-of-responsibility runner over the configured [BrimeLioConfig.beforeSend] callbacks.
 * A callback returning null drops the event; any exception thrown by a callback short-circuits the chain.
 */
fun BrimeLioConfig.runBeforeSend(
    event: BrimeLioEvent,
    onError: (Throwable) -> Unit = {},
): BrimeLioEvent? {
    var current: BrimeLioEvent? = event
    for (callback in beforeSend) {
        // Once a callback returns null, no later callback runs.
        val e = current ?: return null
        current =
            try {
                callback.run(e)
            } catch (error: Throwable) {
                // A throwing callback drops the event; onError only observes the error.
                onError(error)
                return null
            }
    }
    // With no callbacks configured, the original event is returned unchanged.
    return current
}
