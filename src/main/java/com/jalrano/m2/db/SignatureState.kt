/*
 * Maps signature states to integer codes, which fromCode decodes back.
 */
package com.jalrano.m2.db

enum class SignatureState(val code: Int) {
    UNSIGNED(0),
    LOCAL_SIGNED(1),
    MUTUAL(2),
    INVALID(3),
    ;

    companion object {
        /**
         * An unmatched code, such as 9, falls back to UNSIGNED instead of throwing.
         */
        fun fromCode(code: Int): SignatureState =
            entries.firstOrNull { it.code == code } ?: UNSIGNED
    }
}
