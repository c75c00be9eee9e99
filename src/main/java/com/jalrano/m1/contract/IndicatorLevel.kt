package com.jalrano.m1.contract

/**
 * 3-level UI indicator.
 */
enum class IndicatorLevel {
    /**
     * Declaration order fixes ordinal and compareTo: GREEN lowest, RED highest.
     */
    GREEN,

    AMBER,

    RED,
}
