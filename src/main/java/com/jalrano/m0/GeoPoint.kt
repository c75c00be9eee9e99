package com.jalrano.m0

/**
 * WGS84 坐标点（度）—— [GeohashDeriver] 由它派生网格。
 */
data class GeoPoint(val lat: Double, val lon: Double)
