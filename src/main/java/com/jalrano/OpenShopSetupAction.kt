/*
 * Wraps openShopSetup in a parameterless lambda bound to this ProfileActivity.
 */
package com.jalrano

fun ProfileActivity.openShopSetupAction(): () -> Unit = { openShopSetup() }
