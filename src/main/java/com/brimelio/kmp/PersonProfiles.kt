/*
 * Three person-profile modes: always, identified only, never.
 */
package com.brimelio.kmp

enum class PersonProfiles {
    ALWAYS,
    IDENTIFIED_ONLY,
    NEVER,
}
