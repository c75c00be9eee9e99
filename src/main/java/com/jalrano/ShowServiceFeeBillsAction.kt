/*
 * Wraps showServiceFeeBills in a parameterless lambda bound to this ProfileActivity.
 */
package com.jalrano

fun ProfileActivity.showServiceFeeBillsAction(): () -> Unit = { showServiceFeeBills() }
