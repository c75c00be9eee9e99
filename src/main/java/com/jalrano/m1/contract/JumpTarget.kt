package com.jalrano.m1.contract

/**
 * The logical destination for a jump.
 */
enum class JumpTarget {
    /** Digital RMB app. */
    DIGITAL_RMB_APP,

    /** Tax app. */
    TAX_APP,

    /** System browser. */
    SYSTEM_BROWSER,

    /** System share sheet. */
    SYSTEM_SHARE,
}
