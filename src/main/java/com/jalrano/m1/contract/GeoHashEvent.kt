package com.jalrano.m1.contract

import com.jalrano.m0.GridId

/**
 * [GeoHashEvent] — emitted on a geohash neighborhood change.
 *
 * Consumers subscribe via [GeoMapFeed].
 */
data class GeoHashEvent(
    /** The geohash cell currently occupied by the user. */
    val centerGrid: GridId,
    /** The cells around [centerGrid]. */
    val neighborhood: Set<GridId>,
    /** What triggered this update; see [GeoHashChangeCause]. */
    val cause: GeoHashChangeCause,
    /** Millisecond timestamp of the event. */
    val atMs: Long,
)
