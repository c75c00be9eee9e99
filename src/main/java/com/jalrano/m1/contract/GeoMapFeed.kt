package com.jalrano.m1.contract

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * [GeoMapFeed] — a feed of the current geohash neighborhood.
 *
 * - [currentGeoHash] is a [StateFlow] holding the latest [GeoHashEvent].
 * - [geoHashEvents] is a [Flow] of events.
 */
interface GeoMapFeed {

    /** The current geohash neighborhood as state. */
    fun currentGeoHash(): StateFlow<GeoHashEvent>

    /** All [GeoHashEvent]s as a [Flow]. */
    fun geoHashEvents(): Flow<GeoHashEvent>
}
