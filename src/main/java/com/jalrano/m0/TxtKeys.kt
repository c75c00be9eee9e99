/*
 * Short one-letter key strings for the session, grids, version and sequence fields.
 */
package com.jalrano.m0

object TxtKeys {
    const val SESSION = "s"
    const val GRIDS = "g"
    const val VERSION = "v"
    const val SEQ = "n"
}
