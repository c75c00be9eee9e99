/*
 * Wraps launchScanner in a parameterless lambda bound to this ProfileActivity.
 */
package com.jalrano

fun ProfileActivity.launchScannerAction(): () -> Unit = { launchScanner() }
