package com.brimelio.kmp

/**
 * Declared as a fun interface so a Kotlin lambda can supply the callback.
 */
fun interface BrimeLioBeforeSend {
    /** Returns the event (possibly modified) to send, or null to drop it. */
    fun run(event: BrimeLioEvent): BrimeLioEvent?
}
