/*
 * Zero-argument factory that builds a BrimeLioContext whose only parameter is Unit.
 */
@file:JvmName("BrimeLioContext_jvmKt")

package com.brimelio.kmp

fun BrimeLioContext(): BrimeLioContext = BrimeLioContext(unit = Unit)
