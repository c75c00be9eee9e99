package com.jalrano.m2.db

enum class ProductSource(val code: Int) {
    /** Authored on this device. */
    LOCAL(0),
    /** Cached from a remote Peer. */
    REMOTE(1),
    ;

    companion object {
        /**
         * Unknown codes map to REMOTE, never to LOCAL.
         */
        fun fromCode(code: Int): ProductSource =
            entries.firstOrNull { it.code == code } ?: REMOTE
    }
}
