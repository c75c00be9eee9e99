/*
 * Wraps showShopQr in a parameterless lambda bound to this ProfileActivity.
 */
package com.jalrano

fun ProfileActivity.showShopQrAction(): () -> Unit = { showShopQr() }
