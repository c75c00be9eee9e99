/*
 * Maps each product state to the integer code that the status queries compare against.
 */
package com.jalrano.m2.db

enum class ProductStatus(val code: Int) {
    ACTIVE(0),
    SOLD(1),
    WITHDRAWN(2),
    EXPIRED(3),
    ;

    companion object {
        /**
         * Any unmatched code, such as 7, decodes as EXPIRED.
         */
        fun fromCode(code: Int): ProductStatus =
            entries.firstOrNull { it.code == code } ?: EXPIRED
    }
}
