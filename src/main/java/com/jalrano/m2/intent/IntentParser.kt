package com.jalrano.m2.intent

/**
 * NL→结构化意图。
 */
interface IntentParser {
    /**
     * Never returns null; an unrecognised category is a null field, which makes
     * IntentPayloadBuilder.toQuery return null.
     */
    fun parse(text: String): ParsedIntent

    /** 已知商品分类。*/
    fun knownCategories(): Set<String>
}
