package com.jalrano.m2.intent

/**
 * NL→结构化意图。
 */
interface IntentParser {
    /**
     * Null when the text carries no buy signal (or is a sell intent); an unrecognised category is
     * a null field, which makes IntentPayloadBuilder.toQuery return null.
     */
    fun parse(text: String): ParsedIntent?

    /** 已知商品分类。*/
    fun knownCategories(): Set<String>
}
