package com.brimelio.kmp

/**
 * JVM context passed to [platformSetup]; it carries no data.
 */
class BrimeLioContext(private val unit: Unit = Unit)
