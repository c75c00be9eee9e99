/*
 * Fixed caps on an intent's keyword count and text length.
 */
package com.jalrano.m2.intent

object IntentLimits {
    /** 意图的上限：关键词个数与文本长度。 */
    const val MAX_KEYWORDS = 12
    const val MAX_TEXT_LENGTH = 200
}
