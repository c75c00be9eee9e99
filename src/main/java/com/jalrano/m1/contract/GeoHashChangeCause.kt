package com.jalrano.m1.contract

/** GeoHash 变更原因。 */
enum class GeoHashChangeCause { INITIAL, NETWORK_CHANGE, LOCATION_DRIFT, MANUAL }
