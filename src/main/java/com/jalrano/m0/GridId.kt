package com.jalrano.m0

/**
 * 确定性 geohash 网格标识 —— 由 [GeoPoint] 派生。
 *
 * 相邻网格见 [GeohashDeriver.deriveNeighborhood]。
 */
@JvmInline
value class GridId(val value: String)
