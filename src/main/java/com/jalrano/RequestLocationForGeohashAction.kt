/*
 * Wraps requestLocationForGeohash in a parameterless lambda bound to this ShopSetupActivity.
 */
package com.jalrano

fun ShopSetupActivity.requestLocationForGeohashAction(): () -> Unit = { requestLocationForGeohash() }
