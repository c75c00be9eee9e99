package com.jalrano.m2.db

/** Table names of the peer/product cache, as M2Database_Impl creates them. */
object CachedTables {
    const val PEERS = "peer"
    const val PRODUCTS = "product"
}
